// Stand-in for the game SDK's shop server (payment paths), part of the SdkBackend stand-in: catalogue,
// rebate cards, event configs and pricing, eligibility, event init/cancel, Google and test-channel
// commits and rebate redeem. Everything is kept in memory; a Google receipt is taken as the store
// sent it (this stand-in checks no signature), and the same purchase token is committed only once.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers shop requests from a fixed catalogue held in memory. reply first spends one failNext
 * count on a plain-text HTTP 500. For every path except the event config, it then checks
 * access_token through LoginRoutes' inspect and answers 401 when no open_id comes back. Finally it
 * strips "/api/msdk/v2" and hands the rest of the path to handle, which is synchronized and keys
 * all per-user state by openId. A test-channel or Google commit grants the SKU's rebate card,
 * keeping the larger day count if the card is already owned. A Google commit needs a known
 * productId, a token in paidReceipts and a non-empty signature. A repeated purchase token returns
 * its first txn id and adds nothing to googleCommits. Redeem takes one day from each owned card,
 * or only the named card, that is not yet in redeemedToday. Nothing here clears that set, so each
 * card redeems at most once per run. Errors from handle still arrive as HTTP 200 with result 1.
 */
public final class PaymentRoutes {
    /** Regions where paying is not allowed. */
    public static final Set<String> blockedRegions = new HashSet<>(Arrays.asList("KP"));
    /** The next n payment requests answer HTTP 500 with a plain-text page. */
    public static volatile int failNext;
    /** The Google commits accepted: each the purchase data as sent, oldest first. */
    public static final List<String> googleCommits = new ArrayList<>();
    /** Purchase tokens that count as paid: Play can't verify a receipt here, so only a test's own call adds one. */
    public static final Set<String> paidReceipts = new HashSet<>();
    public static final List<String> testCommits = new ArrayList<>();

    /** Product id -> {name, points, price, currency amount, rebate card id}. */
    private static final Map<String, Object[]> SKUS = new LinkedHashMap<>();
    /** Rebate card id -> {name, days, points a day}. */
    private static final Map<Long, Object[]> REBATES = new LinkedHashMap<>();
    /** App item id -> {name, description}. */
    private static final Map<Long, String[]> APP_ITEMS = new LinkedHashMap<>();
    /** openId -> rebate card id -> days left; cards redeemed today. */
    private static final Map<String, Map<Long, Integer>> owned = new HashMap<>();
    private static final Set<String> redeemedToday = new HashSet<>();
    private static final Map<String, String> committedTokens = new HashMap<>();
    private static final Set<String> openEvents = new HashSet<>();
    private static long nextTxn = 1;

    static {
        SKUS.put("diamond_100", new Object[]{"100 Diamonds", 100, "$0.99", 0.99, 0L});
        SKUS.put("diamond_520", new Object[]{"520 Diamonds", 520, "$4.99", 4.99, 0L});
        SKUS.put("monthly_card", new Object[]{"Monthly Card", 300, "$4.99", 4.99, 7L});
        REBATES.put(7L, new Object[]{"Monthly Card", 30, 60});
        APP_ITEMS.put(1001L, new String[]{"Starter Pack", "Gold and a skin"});
        APP_ITEMS.put(1002L, new String[]{"Weekly Pass", "Seven days of bonus"});
    }

    private PaymentRoutes() {
    }

    public static void register() {
        for (String p : new String[]{"/api/msdk/v2/info/pricing", "/api/msdk/v2/info/app-items", "/api/msdk/v2/info/rebates",
                "/api/msdk/v2/info/event/config", "/api/msdk/v2/info/event/pricing", "/api/msdk/v2/pay/eligibility"}) {
            SdkBackend.route("GET", p, req -> reply(req.path, req.query));
        }
        for (String p : new String[]{"/api/msdk/v2/pay/event/init", "/api/msdk/v2/pay/event/cancel", "/api/msdk/v2/rebates/redeem",
                "/api/msdk/v2/pay/google/commit", "/api/msdk/v2/pay/test-channel/commit"}) {
            SdkBackend.route("POST", p, req -> reply(req.path, req.form()));
        }
    }

    private static SdkBackend.Reply reply(String path, Map<String, String> p) {
        synchronized (PaymentRoutes.class) {
            if (failNext > 0) {
                failNext--;
                return new SdkBackend.Reply(500, "text/plain", "Internal Server Error");
            }
        }
        // Every path but the event config needs a live access token.
        String openId = null;
        if (!path.endsWith("/event/config")) {
            JsonObject t = JsonParser.parseString(LoginRoutes.handle("/oauth/token/inspect",
                    Map.of("token", p.getOrDefault("access_token", "")), null)).getAsJsonObject();
            if (!t.has("open_id")) return SdkBackend.Reply.error(401, 401, "error_token");
            openId = t.get("open_id").getAsString();
        }
        return SdkBackend.Reply.json(handle(path.substring("/api/msdk/v2".length()), p, openId));
    }

    static synchronized Map<String, Object> handle(String path, Map<String, String> p, String openId) {
        Map<String, Object> m = new LinkedHashMap<>();
        switch (path) {
            case "/info/pricing":
            case "/info/event/pricing": {
                m.put("result", 0);
                m.put("app", Map.of("point_name", "Diamonds", "point_icon", "https://shop.invalid/diamond.png"));
                List<Object> items = new ArrayList<>();
                for (Map.Entry<String, Object[]> e : SKUS.entrySet()) {
                    Object[] s = e.getValue();
                    items.add(map("id", e.getKey(), "name", s[0], "app_point_amount", s[1], "price", s[2],
                            "currency", "USD", "currency_amount", s[3], "rebate_card_id", s[4]));
                }
                m.put("channels", List.of(map("id", p.getOrDefault("for_channel_id", ""), "items", items,
                        "info", map("channel_id", p.getOrDefault("for_channel_id", ""), "name", "Google Play", "icon", "", "flag", 0))));
                m.put("rebates", rebates(openId));
                if (path.endsWith("event/pricing")) {
                    long now = System.currentTimeMillis() / 1000;
                    m.put("events", List.of(map("id", 11, "type", "first_topup", "start_time", now - 3600, "end_time", now + 86400,
                            "status", 1, "available_times", 1, "total_times", 1, "items", List.of(100))));
                }
                return m;
            }
            case "/info/app-items": {
                List<Object> items = new ArrayList<>();
                for (Map.Entry<Long, String[]> e : APP_ITEMS.entrySet()) {
                    if (wanted(p.get("for_app_item_ids"), e.getKey())) {
                        items.add(map("id", e.getKey(), "info", map("name", e.getValue()[0], "description", e.getValue()[1], "icon", "")));
                    }
                }
                m.put("app_items", items);
                return m;
            }
            case "/info/rebates": {
                List<Object> list = new ArrayList<>();
                for (Object r : rebates(openId)) {
                    if (wanted(p.get("for_rebate_ids"), (Long) ((Map<?, ?>) r).get("id"))) list.add(r);
                }
                m.put("rebates", list);
                return m;
            }
            case "/info/event/config": {
                long now = System.currentTimeMillis() / 1000;
                m.put("version", "v1");
                m.put("events", List.of(map("id", 21, "type", "less_is_more", "region", p.getOrDefault("user_region", ""),
                        "start_time", now - 3600, "end_time", now + 86400, "configs", List.of(map("item_id", 100, "rebate_id", 0,
                                "price", 0.99, "extra_info", map("diamond_num", 100, "price_tier", 1, "tier_diamond_min", 50))))));
                return m;
            }
            case "/pay/eligibility": {
                boolean blocked = blockedRegions.contains(p.getOrDefault("user_region", "").toUpperCase());
                m.put("result", 0);
                m.put("eligibility", !blocked);
                m.put("eligibility_reason", blocked ? "region_not_allowed" : "");
                m.put("remaining_amount_in_local_currency", 500.0);
                m.put("single_limit_amount_in_local_currency", 100.0);
                m.put("total_limit_in_local_currency", 500.0);
                return m;
            }
            case "/pay/event/init": {
                String txn = "evt-" + nextTxn++;
                openEvents.add(txn);
                m.put("result", 0);
                m.put("event_txn_id", txn);
                return m;
            }
            case "/pay/event/cancel":
                m.put("result", openEvents.remove(p.getOrDefault("event_txn_id", "")) ? 0 : 1);
                return m;
            case "/pay/test-channel/commit": {
                Object[] sku = SKUS.get(p.getOrDefault("item_id", ""));
                if (sku == null) return error("error_item");
                testCommits.add(p.get("item_id"));
                return commit(m, "test-" + nextTxn++, sku, openId);
            }
            case "/pay/google/commit": {
                JsonObject purchase = JsonParser.parseString(p.getOrDefault("purchase_data", "{}")).getAsJsonObject();
                String productId = purchase.has("productId") ? purchase.get("productId").getAsString() : "";
                String token = purchase.has("purchaseToken") ? purchase.get("purchaseToken").getAsString() : "";
                Object[] sku = SKUS.get(productId);
                if (sku == null || !paidReceipts.contains(token) || p.getOrDefault("data_signature", "").isEmpty()) return error("error_receipt");
                String txn = committedTokens.get(token);
                if (txn == null) {
                    txn = "gp-" + nextTxn++;
                    committedTokens.put(token, txn);
                    googleCommits.add(p.get("purchase_data"));
                }
                return commit(m, txn, sku, openId);
            }
            case "/rebates/redeem": {
                Map<Long, Integer> cards = owned.getOrDefault(openId, Map.of());
                String only = p.get("rebate_card_id");
                List<Object> redeemed = new ArrayList<>();
                boolean any = false;
                for (Map.Entry<Long, Integer> e : cards.entrySet()) {
                    if (only != null && !only.equals(e.getKey().toString())) continue;
                    any = true;
                    if (e.getValue() > 0 && redeemedToday.add(openId + ":" + e.getKey())) {
                        e.setValue(e.getValue() - 1);
                        redeemed.add(map("app_point_amount", REBATES.get(e.getKey())[2], "remaining_days", e.getValue(), "rebate_card_id", e.getKey()));
                    }
                }
                if (!any) return error("error_not_available");
                if (redeemed.isEmpty()) return error("error_already_redeemed");
                m.put("result", 0);
                m.put("total_redeemed", redeemed.size());
                m.put("redeemed", redeemed);
                return m;
            }
            default:
                return error("error_path");
        }
    }

    private static Map<String, Object> commit(Map<String, Object> m, String txn, Object[] sku, String openId) {
        long card = (Long) sku[4];
        if (card != 0) owned.computeIfAbsent(openId, k -> new LinkedHashMap<>()).merge(card, (Integer) REBATES.get(card)[1], Math::max);
        m.put("result", 0);
        m.put("txn_id", txn);
        m.put("app_point_amount", sku[1]);
        m.put("item_name", sku[0]);
        m.put("item_icon", "");
        m.put("is_free_item", false);
        m.put("rebate_card_id", card);
        m.put("remaining_days", card != 0 ? owned.get(openId).get(card) : 0);
        return m;
    }

    private static List<Object> rebates(String openId) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Long, Object[]> e : REBATES.entrySet()) {
            Integer days = owned.getOrDefault(openId, Map.of()).get(e.getKey());
            list.add(map("id", e.getKey(), "info", map("name", e.getValue()[0], "description", "", "rebate_days", e.getValue()[1],
                    "rebate_amount", e.getValue()[2]), "user", map("owned", days != null, "remaining_days", days == null ? 0 : days,
                    "valid_to_purchase", days == null || days == 0, "valid_to_redeem", days != null && days > 0)));
        }
        return list;
    }

    /** A comma list of ids (null or empty: all) holds id. */
    private static boolean wanted(String ids, long id) {
        return ids == null || ids.isEmpty() || Arrays.asList(ids.split(",")).contains(Long.toString(id));
    }

    private static Map<String, Object> error(String code) {
        return map("result", 1, "error", code);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
