// Stand-in for Play Games services v2 (play-services-games-v2 is not served): a list of snapshot metadata.
package com.google.android.gms.games.snapshot;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list copy, lacking the real buffer's get, getCount and release.
 */
public final class SnapshotMetadataBuffer implements Iterable<SnapshotMetadata>, Closeable {
    private final List<SnapshotMetadata> items;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public Iterator<SnapshotMetadata> iterator() {
        return items.iterator();
    }

    @Override
    public void close() {
        items.clear();
    }
}
