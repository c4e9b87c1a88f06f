// Stand-in for Play Games services v2 (play-services-games-v2 is not served): one opened snapshot.
package com.google.android.gms.games.snapshot;

/**
 * Concrete class here; the real Snapshot is an interface.
 */
public final class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, SnapshotContents contents) {
        this.metadata = metadata;
        this.contents = contents;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
