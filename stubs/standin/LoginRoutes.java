// Stand-in for the game SDK's OAuth and account server (login paths), part of the SdkBackend stand-in.
// Accounts, bindings and tokens are kept in memory; tokens are random strings with an expiry.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LoginRoutes {
    /** Seconds an access token lives; tests may shorten it. */
    public static volatile long accessLifetime = 7L * 24 * 60 * 60;
    public static volatile long refreshLifetime = 30L * 24 * 60 * 60;
    /** The platforms the server offers at /api/v1/login/platforms. */
    public static volatile List<Integer> platforms = new ArrayList<>(Arrays.asList(4, 17, 3, 8, 14));

    private static final String[] GET = {"/oauth/token/inspect", "/oauth/logout", "/api/v1/login/platforms", "/oauth/bind/info"};
    private static final String[] POST_FORM = {"/oauth/facebook/token", "/oauth/token/refresh", "/oauth/bind",
            "/api/msdk/v2/info/server/recommendation"};
    private static final String[] POST_JSON = {"/oauth/guest/register", "/oauth/guest/token/grant", "/oauth/account/register",
            "/oauth/account/login", "/oauth/guest/token/exchange"};

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Token {
        String access, refresh, openId;
        int platform;
        long expiry, refreshExpiry, created;
        boolean revoked;
    }

    private static final class Bound {
        String uid;
        long createTime;
    }

    /** openId -> platform -> the platform account bound to that user. */
    private static final Map<String, Map<Integer, Bound>> users = new HashMap<>();
    /** "platform:uid" -> openId of the user owning that platform account. */
    private static final Map<String, String> owners = new HashMap<>();
    private static final Map<String, String> guestPasswords = new HashMap<>();
    private static final Map<String, String> accountPasswords = new HashMap<>();
    /** Account name (17) or Facebook token (3) -> the numeric uid of that platform account. */
    private static final Map<String, String> accountUids = new HashMap<>();
    private static final Map<String, String> facebookUids = new HashMap<>();
    private static final Map<String, Token> byAccess = new HashMap<>();
    private static final Map<String, Token> byRefresh = new HashMap<>();
    private static long nextUid = 1_000_000_001L;
    private static long nextOpenId = 500_001L;

    private LoginRoutes() {
    }

    /** Adds the login routes to SdkBackend. */
    public static void register() {
        for (String p : GET) SdkBackend.route("GET", p, req -> reply(handle(req.path, req.query, null)));
        for (String p : POST_FORM) SdkBackend.route("POST", p, req -> reply(handle(req.path, req.form(), null)));
        for (String p : POST_JSON) SdkBackend.route("POST", p, req -> reply(handle(req.path, req.query, req.json())));
    }

    private static SdkBackend.Reply reply(String json) {
        return new SdkBackend.Reply(200, "application/json", json);
    }

    /** Answers one request; params holds the query or form fields, json the JSON body (or null). */
    static synchronized String handle(String path, Map<String, String> params, JsonObject json) {
        switch (path) {
            case "/oauth/guest/register": {
                String uid = Long.toString(nextUid++);
                guestPasswords.put(uid, str(json, "password"));
                return "{\"uid\":" + uid + "}";
            }
            case "/oauth/guest/token/grant": {
                String uid = str(json, "uid");
                String password = guestPasswords.get(uid);
                if (password == null || !password.equals(str(json, "password"))) return error("invalid_password");
                return tokenJson(issue(ownerOf(4, uid), 4));
            }
            case "/oauth/account/register": {
                String name = str(json, "name");
                if (name.isEmpty() || accountPasswords.containsKey(name)) return "{\"error\":\"account_exists\"}";
                accountPasswords.put(name, str(json, "password"));
                String uid = Long.toString(nextUid++);
                accountUids.put(name, uid);
                ownerOf(17, uid);
                return "{\"sgs_uid\":" + uid + "}";
            }
            case "/oauth/account/login": {
                String name = str(json, "name");
                String password = accountPasswords.get(name);
                if (password == null) return error("account_not_found");
                if (!password.equals(str(json, "password"))) return error("invalid_password");
                return tokenJson(issue(ownerOf(17, accountUids.get(name)), 17));
            }
            case "/oauth/facebook/token": {
                String fbToken = params.getOrDefault("facebook_access_token", "");
                if (fbToken.isEmpty()) return error("invalid_request");
                return tokenJson(issue(ownerOf(3, facebookUids.computeIfAbsent(fbToken, k -> Long.toString(nextUid++))), 3));
            }
            case "/oauth/token/refresh": {
                Token old = byRefresh.get(params.getOrDefault("refresh_token", ""));
                if (old == null || old.revoked || old.refreshExpiry < now()) return error("invalid_refresh_token");
                old.revoked = true;
                return tokenJson(issue(old.openId, old.platform));
            }
            case "/oauth/token/inspect": {
                Token t = byAccess.get(params.getOrDefault("token", ""));
                if (t == null || t.revoked) return error("error_token");
                if (t.expiry <= now()) return error("invalid_grant");
                return tokenJson(t);
            }
            case "/oauth/logout": {
                Token t = byAccess.get(params.getOrDefault("access_token", ""));
                if (t != null) t.revoked = true;
                Token r = byRefresh.get(params.getOrDefault("refresh_token", ""));
                if (r != null) r.revoked = true;
                return "{}";
            }
            case "/api/v1/login/platforms":
                return "{\"code\":0,\"data\":{\"platforms\":" + GSON.toJson(platforms) + "}}";
            case "/oauth/bind": {
                // called by the game's server: the account of bind_token joins the user of access_token
                Token main = valid(params.get("access_token"));
                Token bind = valid(params.get("bind_token"));
                if (main == null || bind == null) return error("error_token");
                Bound bound = users.get(bind.openId).remove(bind.platform);
                bound.createTime = System.currentTimeMillis();
                owners.put(bind.platform + ":" + bound.uid, main.openId);
                users.get(main.openId).put(bind.platform, bound);
                return "{\"result\":0}";
            }
            case "/oauth/bind/info": {
                Token t = valid(params.get("access_token"));
                if (t == null) return "{\"error\":\"error_token\",\"bounded_accounts\":[],\"available_platforms\":[]}";
                List<Map<String, Object>> accounts = new ArrayList<>();
                List<Integer> available = new ArrayList<>(platforms);
                for (Map.Entry<Integer, Bound> e : users.get(t.openId).entrySet()) {
                    Map<String, Object> a = new LinkedHashMap<>();
                    a.put("platform", e.getKey());
                    a.put("uid", e.getValue().uid);
                    a.put("create_time", e.getValue().createTime);
                    accounts.add(a);
                    available.remove(e.getKey());
                }
                return "{\"bounded_accounts\":" + GSON.toJson(accounts) + ",\"available_platforms\":" + GSON.toJson(available) + "}";
            }
            case "/oauth/guest/token/exchange": {
                // after a guest swap: the guest user now logs in with the platform bound to it last
                Token guest = valid(str(json, "access_token"));
                if (guest == null || guest.platform != 4 || !guest.openId.equals(str(json, "open_id"))) return error("error_token");
                int platform = 0;
                long newest = -1;
                for (Map.Entry<Integer, Bound> e : users.get(guest.openId).entrySet()) {
                    if (e.getKey() != 4 && e.getValue().createTime > newest) {
                        platform = e.getKey();
                        newest = e.getValue().createTime;
                    }
                }
                if (platform == 0) return error("not_bound");
                guest.revoked = true;
                return tokenJson(issue(guest.openId, platform));
            }
            case "/api/msdk/v2/info/server/recommendation": {
                if (valid(params.get("access_token")) == null) return error("error_token");
                String[] parts = params.getOrDefault("locale", "").split("[_-]");
                String cc = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "US";
                String country = new Locale("", cc).getDisplayCountry(Locale.ENGLISH);
                return "{\"location\":{\"country\":" + GSON.toJson(country) + ",\"country_code\":\"" + cc
                        + "\"},\"recommended_server\":\"server-" + cc.toLowerCase(Locale.ROOT) + "\"}";
            }
            default:
                return null;
        }
    }

    /** Revokes every token (as if the server ended all sessions). */
    public static synchronized void revokeAll() {
        for (Token t : byAccess.values()) t.revoked = true;
    }

    static String ownerOf(int platform, String uid) {
        String key = platform + ":" + uid;
        String openId = owners.get(key);
        if (openId == null) {
            openId = Long.toString(nextOpenId++);
            owners.put(key, openId);
            Bound b = new Bound();
            b.uid = uid;
            b.createTime = System.currentTimeMillis();
            users.computeIfAbsent(openId, k -> new LinkedHashMap<>()).put(platform, b);
        }
        return openId;
    }

    static Token issue(String openId, int platform) {
        Token t = new Token();
        t.access = randomHex();
        t.refresh = randomHex();
        t.openId = openId;
        t.platform = platform;
        t.created = now();
        t.expiry = t.created + accessLifetime;
        t.refreshExpiry = t.created + refreshLifetime;
        byAccess.put(t.access, t);
        byRefresh.put(t.refresh, t);
        return t;
    }

    private static Token valid(String access) {
        Token t = access == null ? null : byAccess.get(access);
        return t == null || t.revoked || t.expiry <= now() ? null : t;
    }

    static String tokenJson(Token t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("open_id", t.openId);
        m.put("access_token", t.access);
        m.put("platform", t.platform);
        m.put("main_active_platform", t.platform);
        m.put("create_time", t.created);
        m.put("expiry_time", t.expiry);
        m.put("refresh_token", t.refresh);
        m.put("refresh_expiry_time", t.refreshExpiry);
        return GSON.toJson(m);
    }

    private static String error(String code) {
        return "{\"error\":\"" + code + "\"}";
    }

    private static String str(JsonObject json, String key) {
        return json != null && json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String randomHex() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
