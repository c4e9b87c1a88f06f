/*
 * An immutable bag of twelve values, set once in the constructor. There are no getters, so the
 * fields are read only through JSON serialisation, which writes each field under its Java name.
 * durationMs and cpuCores are primitives, so they always appear as JSON numbers. The String
 * fields, including code, are left out when null unless the Gson instance is set to serialise
 * nulls. code is a String here but an int in VodkaJoinPayload.
 */
package com.ixtefen.android.vodka.model;

/** Telemetry payload posted as JSON (Gson, field names as written). */
public class VodkaAuthPayload {
    private final String appId;
    private final String openId;
    private final String gameId;
    private final String sessionToken;
    private final String platform;
    private final String osVersion;
    private final String deviceModel;
    private final String deviceId;
    private final long durationMs;
    private final String code;
    private final String abi;
    private final int cpuCores;

    public VodkaAuthPayload(String appId, String openId, String gameId, String sessionToken, String platform, String osVersion, String deviceModel, String deviceId, long durationMs, String code, String abi, int cpuCores) {
        this.appId = appId;
        this.openId = openId;
        this.gameId = gameId;
        this.sessionToken = sessionToken;
        this.platform = platform;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
        this.deviceId = deviceId;
        this.durationMs = durationMs;
        this.code = code;
        this.abi = abi;
        this.cpuCores = cpuCores;
    }
}
