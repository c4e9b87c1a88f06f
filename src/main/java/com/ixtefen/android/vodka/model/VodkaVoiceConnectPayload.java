/*
 * Immutable record of one voice connection attempt, shaped like the signaling login payload but
 * with an int type, a retryCount and an int state where that one has failCount and a success
 * string. It has no getters, so its values leave the object only through serialization.
 */
package com.ixtefen.android.vodka.model;

/** Telemetry payload posted as JSON (Gson, field names as written). */
public class VodkaVoiceConnectPayload {
    private final String appId;
    private final String channelId;
    private final String openId;
    private final String gameId;
    private final int type;
    private final String serverIp;
    private final int serverPort;
    private final String netType;
    private final int reconnecting;
    private final int retryCount;
    private final long durationMs;
    private final int state;

    /**
     * Positional and unchecked; with five int parameters (type, serverPort, reconnecting,
     * retryCount, state), a swapped argument still compiles.
     */
    public VodkaVoiceConnectPayload(String appId, String channelId, String openId, String gameId, int type, String serverIp, int serverPort, String netType, int reconnecting, int retryCount, long durationMs, int state) {
        this.appId = appId;
        this.channelId = channelId;
        this.openId = openId;
        this.gameId = gameId;
        this.type = type;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.netType = netType;
        this.reconnecting = reconnecting;
        this.retryCount = retryCount;
        this.durationMs = durationMs;
        this.state = state;
    }
}
