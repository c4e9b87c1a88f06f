// Stand-in for Play Games services v2 (play-services-games-v2 is not served): an opened snapshot's bytes.
package com.google.android.gms.games.snapshot;

import java.util.Arrays;

/**
 * Bytes held in memory; writeBytes never fails and readFully never throws.
 */
public final class SnapshotContents {
    private byte[] bytes;
    /** The server version this was opened on; a commit on an older one becomes a conflict. */
    public final int baseVersion;

    public SnapshotContents(byte[] bytes, int baseVersion) {
        this.bytes = bytes.clone();
        this.baseVersion = baseVersion;
    }

    public synchronized byte[] readFully() {
        return bytes.clone();
    }

    public synchronized boolean writeBytes(byte[] content) {
        bytes = Arrays.copyOf(content, content.length);
        return true;
    }
}
