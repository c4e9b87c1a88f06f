/*
 * Wraps one string, possibly null, as a Parcelable. writeToParcel writes that single string, the
 * private Parcel constructor reads it back, and CREATOR uses that constructor to rebuild instances
 * and arrays.
 */
package com.ixlevan.sigma;

import android.os.Parcel;
import android.os.Parcelable;

public class FFStringParcelable implements Parcelable {
    public FFStringParcelable(String data) {
        _Data = data;
    }

    private FFStringParcelable(Parcel in) {
        _Data = in.readString();
    }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) { dest.writeString(_Data); }

    public static final Creator<FFStringParcelable> CREATOR = new Creator<FFStringParcelable>() {
        @Override public FFStringParcelable createFromParcel(Parcel in) { return new FFStringParcelable(in); }
        @Override public FFStringParcelable[] newArray(int size) { return new FFStringParcelable[size]; }
    };

    private String _Data;
}
