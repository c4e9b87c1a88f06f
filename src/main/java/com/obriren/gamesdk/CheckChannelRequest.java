/*
 * Immutable JSON body for the channel status check: Gson writes the stream key, the device id and
 * a fixed source id of 1 under snake_case names.
 */
package com.obriren.gamesdk;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class CheckChannelRequest implements Serializable {

    @SerializedName("source_id")
    private final int sourceId = 1;

    @SerializedName("stream_key")
    private final String streamKey;

    @SerializedName("device_id")
    private final String deviceId;

    public CheckChannelRequest(String streamKey, String deviceId) {
        this.streamKey = streamKey;
        this.deviceId = deviceId;
    }
}
