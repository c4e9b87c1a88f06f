/*
 * An immutable six-field telemetry payload with no getters, read only through JSON serialisation.
 * Unlike VodkaAuthPayload, its code is an int, so it always appears in the JSON, zero included.
 */
package com.ixtefen.android.vodka.model;

/** Telemetry payload posted as JSON (Gson, field names as written). */
public class VodkaJoinPayload {
    private final String appId;
    private final String channelId;
    private final String openId;
    private final String gameId;
    private final int code;
    private final long durationMs;

    public VodkaJoinPayload(String appId, String channelId, String openId, String gameId, int code, long durationMs) {
        this.appId = appId;
        this.channelId = channelId;
        this.openId = openId;
        this.gameId = gameId;
        this.code = code;
        this.durationMs = durationMs;
    }
}
