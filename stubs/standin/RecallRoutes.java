// Stand-in for the SDK server's Play Games paths, part of the SdkBackend stand-in: an SDK account's
// token saved under the player's recall session id, the tokens saved under one id, and the Play
// Games login (a server auth code exchanged for an SDK token).
// Tokens are checked with the login stand-in's inspect; state is kept in memory.
package standin;

import com.google.android.gms.games.PlayGamesStandIn;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the inspected token of each SDK account posted under a recall id. It drops the refresh
 * fields, adds login_platform and uid, and replaces any earlier entry with the same open_id. It
 * lists the stored tokens by recall id. It also turns a Play Games auth code into a platform 14
 * token while holding the LoginRoutes class lock.
 */
public final class RecallRoutes {
    /** Recall session id -> the tokens saved under it, one per SDK account, newest last. */
    private static final Map<String, List<JsonObject>> saved = new HashMap<>();

    private RecallRoutes() {
    }

    /** Adds the recall routes to SdkBackend. */
    public static void register() {
        SdkBackend.route("POST", "/api/v1/pgs/recall/token", req -> {
            JsonObject body = req.json();
            String recallId = body.has("recall_id") ? body.get("recall_id").getAsString() : "";
            String accessToken = body.has("access_token") ? body.get("access_token").getAsString() : "";
            JsonObject token = SdkBackend.GSON.fromJson(
                    LoginRoutes.handle("/oauth/token/inspect", Collections.singletonMap("token", accessToken), null), JsonObject.class);
            if (recallId.isEmpty()) return result(1, "recall_id missing");
            if (token.has("error")) return result(2, token.get("error").getAsString());
            token.remove("refresh_token");
            token.remove("refresh_expiry_time");
            token.addProperty("login_platform", token.get("platform").getAsInt());
            token.addProperty("uid", Long.parseLong(token.get("open_id").getAsString()));
            synchronized (saved) {
                List<JsonObject> list = saved.computeIfAbsent(recallId, k -> new ArrayList<>());
                list.removeIf(t -> t.get("open_id").equals(token.get("open_id")));
                list.add(token);
            }
            return result(0, "");
        });
        // Play Games login (platform 14): the server auth code is exchanged with Google for the player.
        SdkBackend.route("POST", "/oauth/pgs/token", req -> {
            String playerId = PlayGamesStandIn.playerIdForAuthCode(req.form().getOrDefault("server_auth_code", ""));
            if (playerId == null) return SdkBackend.Reply.json(Collections.singletonMap("error", "invalid_grant"));
            synchronized (LoginRoutes.class) {
                return new SdkBackend.Reply(200, "application/json", LoginRoutes.tokenJson(LoginRoutes.issue(LoginRoutes.ownerOf(14, playerId), 14)));
            }
        });
        SdkBackend.route("GET", "/api/v1/pgs/recall/tokens", req -> {
            List<JsonObject> tokens;
            synchronized (saved) {
                tokens = new ArrayList<>(saved.getOrDefault(req.query.getOrDefault("recall_id", ""), Collections.emptyList()));
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tokens", tokens);
            m.put("error", "");
            return SdkBackend.Reply.json(m);
        });
    }

    private static SdkBackend.Reply result(int code, String error) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", code);
        m.put("error", error);
        return SdkBackend.Reply.json(m);
    }
}
