/*
 * An immutable pair fixed at construction and read through getters; nothing checks the values, so
 * either may be null.
 */
package com.obriren.gamesdk;

/**
 * Stream key and device id taken from a launch intent, held until the SDK can use them.
 */
public class MambetInfo {

    private final String streamKey;
    private final String deviceId;

    public MambetInfo(String streamKey, String deviceId) {
        this.streamKey = streamKey;
        this.deviceId = deviceId;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
