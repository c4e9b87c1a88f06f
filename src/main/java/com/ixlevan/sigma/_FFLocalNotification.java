/*
 * Holds one scheduled local notification and carries it through a Parcel: the first fire time, the
 * repeat count and interval in milliseconds, the texts, URI, channel and type. IsExpired and
 * NextTime work out the schedule from the current wall-clock time. writeToParcel and the Parcel
 * constructor must list the fields in the same order.
 */
package com.ixlevan.sigma;

import android.os.Parcel;
import android.os.Parcelable;

class _FFLocalNotification implements Parcelable {
    public int notification_id;
    public long time_ms;
    public int repeat_times;
    public int repeat_interval_ms;

    public String title;
    public String content;
    public String uri;
    public String channel_id;

    public int notify_type;

    public _FFLocalNotification() {}
    public _FFLocalNotification(Parcel in) {
        notification_id = in.readInt();
        time_ms = in.readLong();
        repeat_times = in.readInt();
        repeat_interval_ms = in.readInt();

        title = in.readString();
        content = in.readString();
        uri = in.readString();

        channel_id = in.readString();

        notify_type = in.readInt();
    }

    public boolean IsExpired() {
        // The last fire time is time_ms plus repeat_times intervals, multiplied as a long to avoid
        // int overflow. For example, 1000 + 3 × 500 = 2500, so the notification counts as expired
        // only after 2500.
        return System.currentTimeMillis() > time_ms + (long) repeat_times * repeat_interval_ms;
    }

    /**
     * Returns the first scheduled time at or after now, or -1 when expired. For example, with
     * time_ms 1000, interval 500 and now 1700, ceil(700/500) = 2 gives 2000. Before time_ms,
     * negative cycles clamp to 0 and time_ms is returned.
     */
    public long NextTime() {
        if (IsExpired()) {
            return -1;
        }

        long cycles = Math.max(0L, (long)Math.ceil((double)(System.currentTimeMillis() - time_ms) / (double)repeat_interval_ms));
        return time_ms + cycles * repeat_interval_ms;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly, because a Parcel has no field
        // names.
        dest.writeInt(notification_id);
        dest.writeLong(time_ms);
        dest.writeInt(repeat_times);
        dest.writeInt(repeat_interval_ms);

        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(uri);

        dest.writeString(channel_id);

        dest.writeInt(notify_type);
    }

    public static final Creator<_FFLocalNotification> CREATOR = new Creator<_FFLocalNotification>() {
        @Override
        public _FFLocalNotification createFromParcel(Parcel in) {
            return new _FFLocalNotification(in);
        }

        @Override
        public _FFLocalNotification[] newArray(int size) {
            return new _FFLocalNotification[size];
        }
    };
}
