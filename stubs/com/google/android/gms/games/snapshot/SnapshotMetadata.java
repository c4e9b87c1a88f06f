// Stand-in for Play Games services v2 (play-services-games-v2 is not served): a snapshot's metadata.
package com.google.android.gms.games.snapshot;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plain Parcelable class with six fields, where the real SnapshotMetadata is an interface with
 * more getters.
 */
public final class SnapshotMetadata implements Parcelable {
    private final String snapshotId;
    private final String uniqueName;
    private final String description;
    private final long lastModifiedTimestamp;
    private final long playedTime;
    private final Uri coverImageUri;

    public SnapshotMetadata(String snapshotId, String uniqueName, String description, long lastModifiedTimestamp, long playedTime, Uri coverImageUri) {
        this.snapshotId = snapshotId;
        this.uniqueName = uniqueName;
        this.description = description;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.playedTime = playedTime;
        this.coverImageUri = coverImageUri;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public long getPlayedTime() {
        return playedTime;
    }

    public Uri getCoverImageUri() {
        return coverImageUri;
    }

    /** This is already an immutable copy. */
    public SnapshotMetadata freeze() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(snapshotId);
        out.writeString(uniqueName);
        out.writeString(description);
        out.writeLong(lastModifiedTimestamp);
        out.writeLong(playedTime);
        out.writeParcelable(coverImageUri, flags);
    }

    public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>() {
        @Override
        public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong(),
                    in.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };
}
