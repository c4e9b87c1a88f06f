/*
 * Reply to the channel check, filled in by Gson; the library takes streamId as it is and treats
 * any nonzero status as streaming.
 */
package com.obriren.gamesdk;

import com.google.gson.annotations.SerializedName;

public class CheckChannelResponse {

    @SerializedName("stream_id")
    private String streamId;

    @SerializedName("status")
    private int status;

    public int getStatus() {
        return status;
    }

    public String getStreamId() {
        return streamId;
    }
}
