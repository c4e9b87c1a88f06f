// Stand-in for the game's voice HTTP server on 127.0.0.1: the MajorLogin call (CodecUtils-encoded
// protobuf), which answers with a token and the signaling stand-in's loopback address, and the
// report routes the login hands out (/LogEvent telemetry, /PcmDumpUpload, /ReportedUpload), which
// check the bearer token and keep what they received in memory.
package standin;

import app.rtc.util.CodecUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import protocommon.Common;
import renviro.Http;

public final class VoiceLoginServer {
    private static String url;
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Telemetry received: the decrypted /LogEvent JSON bodies. */
    public static final List<String> events = new CopyOnWriteArrayList<>();
    /** Uploads received: "path filename bytes". */
    public static final List<String> uploads = new CopyOnWriteArrayList<>();
    /** Server-side net config values handed out with every login (key -> value). */
    public static final Map<String, String> netConfigs = new ConcurrentHashMap<>();

    private VoiceLoginServer() {}

    public static synchronized String start() {
        if (url != null) return url;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/MajorLogin", VoiceLoginServer::login);
            server.createContext("/LogEvent", VoiceLoginServer::logEvent);
            server.createContext("/PcmDumpUpload", VoiceLoginServer::upload);
            server.createContext("/ReportedUpload", VoiceLoginServer::upload);
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException("voice login stand-in could not start", e);
        }
        VoiceSignalingServer.start();
        netConfigs.put("EVENT_REPORT_ADDRESSES", url);
        netConfigs.put("REPORT_ADDRESSES", url);
        return url;
    }

    /** What the report routes received, for the console: events first, then uploads. */
    public static String received() {
        return "events " + events + "\nuploads " + uploads;
    }

    private static void login(HttpExchange ex) throws IOException {
        try {
            Http.CSMajorLoginReq req = Http.CSMajorLoginReq.parseFrom(CodecUtils.decode(read(ex)));
            if (req.getAppKey().isEmpty() || req.getAccountId().isEmpty()) {
                reply(ex, 400, "appKey and accountId are required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, req.getAccountId());
            VoiceSignalingServer.issueToken(token, req.getAccountId());
            Http.CSMajorLoginResp.Builder resp = Http.CSMajorLoginResp.newBuilder()
                    .setToken(token)
                    .setVoiceServiceAddress(VoiceSignalingServer.address())
                    .setServerTimestamp((int) (System.currentTimeMillis() / 1000));
            for (Map.Entry<String, String> e : netConfigs.entrySet()) {
                resp.addValues(Common.SDK.Value.newBuilder().setKey(e.getKey()).setValue(e.getValue()));
            }
            reply(ex, 200, CodecUtils.encode(resp.build().toByteArray()));
        } catch (Exception e) {
            reply(ex, 400, ("bad login request: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("bearer ") && tokens.containsKey(auth.substring(7));
    }

    private static void logEvent(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            reply(ex, 401, new byte[0]);
            return;
        }
        try {
            events.add(new String(CodecUtils.decrypt(read(ex)), StandardCharsets.UTF_8));
            reply(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(ex, 400, new byte[0]);
        }
    }

    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private static void upload(HttpExchange ex) throws IOException {
        byte[] body = read(ex);
        if (!authorized(ex)) {
            reply(ex, 401, new byte[0]);
            return;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher m = FILE_NAME.matcher(text);
        if (!"POST".equals(ex.getRequestMethod()) || !m.find()) {
            reply(ex, 400, "multipart file part expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        uploads.add(ex.getRequestURI().getPath() + " " + m.group(1) + " " + body.length);
        reply(ex, 200, ("received " + m.group(1)).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
