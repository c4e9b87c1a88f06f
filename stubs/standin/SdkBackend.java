// Stand-in for the SDK's game servers (device id, login, payment, recall ...): a JDK HttpServer on
// 127.0.0.1 with a route table and in-memory state. SdkUnity.overrideHost / overrideOAuthHost
// point the SDK at start()'s URL. Each part keeps its routes in its own file (LoginRoutes,
// PaymentRoutes, RecallRoutes ...) with a static register() that calls route(...), and adds one
// line for it in registerRoutes() below.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Runs an HTTP server on the loopback address at a free port. start registers every route once,
 * then caches and returns the base URL, so later calls reuse the same server. serve logs "METHOD
 * path" in calls, reads the body as UTF-8 and looks up the handler by that key. It answers 404 for
 * an unknown route and 500, with the exception text, for a runtime failure. Query strings and form
 * bodies both go through parseForm, where a later duplicate key overwrites an earlier one. Device
 * ids live in STATE under "device.refresh." plus the token. Refresh removes the used token and
 * stores a new one for the same id, so each refresh token works once. Worker threads are daemons
 * and do not keep the JVM alive.
 */
public final class SdkBackend {
    public static final Gson GSON = new Gson();

    /** Shared in-memory state for all routes (keys chosen by each routes file). */
    public static final Map<String, Object> STATE = new ConcurrentHashMap<>();

    /** Every request served, as "METHOD path", oldest first. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static String baseUrl;

    public interface Handler {
        Reply handle(Request request) throws IOException;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, String path, Map<String, String> query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** The body as a form (application/x-www-form-urlencoded). */
        public Map<String, String> form() {
            return parseForm(body);
        }

        /** The body as a JSON object (empty when there is none). */
        public JsonObject json() {
            JsonObject o = body.isEmpty() ? null : GSON.fromJson(body, JsonObject.class);
            return o != null ? o : new JsonObject();
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    public static final class Reply {
        public final int status;
        public final String contentType;
        public final String body;

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** Any object as JSON with status 200. */
        public static Reply json(Object value) {
            return new Reply(200, "application/json", GSON.toJson(value));
        }

        /** The SDK envelope {code: 0, data}. */
        public static Reply ok(Object data) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", 0);
            m.put("data", data);
            return json(m);
        }

        /** The SDK envelope {code, error} with an HTTP status. */
        public static Reply error(int httpStatus, int code, String error) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", code);
            m.put("error", error);
            return new Reply(httpStatus, "application/json", GSON.toJson(m));
        }
    }

    private SdkBackend() {
    }

    /** Adds (or replaces) the handler for METHOD path. */
    public static void route(String method, String path, Handler handler) {
        ROUTES.put(method.toUpperCase() + " " + path, handler);
    }

    public static synchronized String start() {
        if (baseUrl != null) return baseUrl;
        try {
            registerRoutes();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", SdkBackend::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "SdkBackend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            return baseUrl;
        } catch (IOException e) {
            throw new IllegalStateException("SdkBackend failed to start", e);
        }
    }

    /** One line a part. */
    private static void registerRoutes() {
        registerDeviceIdRoutes();
        LoginRoutes.register();
        PaymentRoutes.register();
        RecallRoutes.register();
    }

    /** Device id: generate makes an id and a refresh token; refresh needs a known refresh token. */
    private static void registerDeviceIdRoutes() {
        route("POST", "/device/api/v1/android/device-id:generate", req -> {
            if (!req.json().has("device_fingerprint_data")) {
                return Reply.error(400, 1001, "device_fingerprint_data missing");
            }
            return Reply.ok(newDeviceId());
        });
        route("POST", "/device/api/v1/android/device-id:refresh", req -> {
            JsonObject body = req.json();
            String token = body.has("device_refresh_token") ? body.get("device_refresh_token").getAsString() : "";
            Object deviceId = STATE.remove("device.refresh." + token);
            if (deviceId == null) {
                return Reply.error(401, 1002, "invalid device refresh token");
            }
            Map<String, Object> data = newDeviceId();
            data.put("device_id", deviceId);
            STATE.put("device.refresh." + data.get("device_refresh_token"), deviceId);
            return Reply.ok(data);
        });
    }

    private static Map<String, Object> newDeviceId() {
        Map<String, Object> data = new LinkedHashMap<>();
        String id = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        data.put("device_id", id);
        data.put("device_refresh_token", refresh);
        STATE.put("device.refresh." + refresh, id);
        return data;
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String key = ex.getRequestMethod().toUpperCase() + " " + path;
        calls.add(key);
        Reply reply;
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Handler h = ROUTES.get(key);
            reply = h == null
                    ? Reply.error(404, 404, "no route " + key)
                    : h.handle(new Request(ex.getRequestMethod(), path, parseForm(ex.getRequestURI().getRawQuery()),
                    ex.getRequestHeaders(), body));
        } catch (RuntimeException e) {
            reply = Reply.error(500, 500, String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType + "; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
