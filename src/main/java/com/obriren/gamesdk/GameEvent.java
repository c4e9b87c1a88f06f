/*
 * Immutable event record that pairs a type name and a caller-supplied timestamp with a Parcelable
 * payload, which Gson writes under the keys type, ts and data.
 */
package com.obriren.gamesdk;

import android.os.Parcelable;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class GameEvent implements Serializable {

    @SerializedName("type")
    private final String type;

    @SerializedName("ts")
    private final long timestamp;

    @SerializedName("data")
    private final Parcelable data;

    public GameEvent(String type, long ts, Parcelable data) {
        this.type = type;
        this.timestamp = ts;
        this.data = data;
    }
}
