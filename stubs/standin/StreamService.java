// Stand-in for the live-stream service that com.obriren.gamesdk.MambetSdkLibrary talks to (a game's
// server, not in the tree). JDK HttpServer on 127.0.0.1, state in memory:
//   POST {base}/channel/check                         -> {"stream_id","status"} for a known stream key, else 401
//   POST {base}/reports/gameevents/{gameId}/reports   -> 200 and the batch is kept, 401 for an unknown key
// Prints each request. channel(key, streamId, status) registers a key, revoke(key) drops it; failNext(code, n) makes the next n reports answer code.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreamService {
    private static String base;
    private static final Map<String, JsonObject> channels = new ConcurrentHashMap<>();
    private static final List<Integer> failCodes = new ArrayList<>();
    /** Accepted batches, as "gameId body". */
    public static final List<String> reports = new CopyOnWriteArrayList<>();
    public static volatile int checkCalls, reportCalls;

    public static synchronized String start() {
        if (base != null) return base;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/api/v3/channel/check", StreamService::check);
            server.createContext("/api/v3/reports/gameevents/", StreamService::report);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v3";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return base;
    }

    public static void channel(String streamKey, String streamId, int status) {
        JsonObject o = new JsonObject();
        o.addProperty("stream_id", streamId);
        o.addProperty("status", status);
        channels.put(streamKey, o);
    }

    public static void revoke(String streamKey) {
        channels.remove(streamKey);
    }

    public static synchronized void failNext(int code, int times) {
        for (int i = 0; i < times; i++) failCodes.add(code);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void check(HttpExchange ex) throws IOException {
        checkCalls++;
        String key = body(ex).get("stream_key").getAsString();
        JsonObject channel = channels.get(key);
        System.out.println("stream service: channel check " + key + " -> " + (channel == null ? "401" : channel));
        answer(ex, channel == null ? 401 : 200, channel == null ? "{}" : channel.toString());
    }

    private static void report(HttpExchange ex) throws IOException {
        reportCalls++;
        String[] path = ex.getRequestURI().getPath().split("/");
        JsonObject batch = body(ex);
        Integer fail;
        synchronized (StreamService.class) {
            fail = failCodes.isEmpty() ? null : failCodes.remove(0);
        }
        System.out.println("stream service: report for game " + path[path.length - 2] + " -> "
                + (fail != null ? fail : channels.containsKey(batch.get("stream_key").getAsString()) ? 200 : 401) + " " + batch);
        if (fail != null) {
            answer(ex, fail, "{}");
        } else if (!channels.containsKey(batch.get("stream_key").getAsString())) {
            answer(ex, 401, "{}");
        } else {
            reports.add(path[path.length - 2] + " " + batch);
            answer(ex, 200, "{}");
        }
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
