/*
 * Immutable record of one signaling login attempt with no getters, so its values leave the object
 * only through reflective serialization such as Gson's, which reads private fields.
 */
package com.ixtefen.android.vodka.model;

/** Telemetry payload posted as JSON (Gson, field names as written). */
public class VodkaSignalingLoginPayload {
    private final String appId;
    private final String channelId;
    private final String openId;
    private final String gameId;
    private final String serverIp;
    private final int serverPort;
    private final String netType;
    /**
     * An int rather than a boolean, so it serializes as a JSON number.
     */
    private final int reconnecting;
    private final int failCount;
    private final long durationMs;
    /**
     * A String, unlike the int flags beside it, so it serializes as a JSON string holding whatever
     * text the caller passed.
     */
    private final String success;

    /**
     * Arguments are stored positionally with no checks; reconnecting and failCount are adjacent
     * ints, so swapping them compiles without warning.
     */
    public VodkaSignalingLoginPayload(String appId, String channelId, String openId, String gameId, String serverIp, int serverPort, String netType, int reconnecting, int failCount, long durationMs, String success) {
        this.appId = appId;
        this.channelId = channelId;
        this.openId = openId;
        this.gameId = gameId;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.netType = netType;
        this.reconnecting = reconnecting;
        this.failCount = failCount;
        this.durationMs = durationMs;
        this.success = success;
    }
}
