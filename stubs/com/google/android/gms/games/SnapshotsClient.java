// Stand-in for Play Games services v2 (play-services-games-v2 is not served): saved games client.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

/**
 * Declares only some of the real client's calls: there is no open by metadata or with a conflict
 * policy, and no resolveConflict taking a metadata change and contents.
 */
public interface SnapshotsClient {
    /** Selector result extra: the chosen snapshot's metadata. */
    String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    /** Selector result extra: true when the player asked for a new snapshot. */
    String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

    Task<DataOrConflict<Snapshot>> open(String uniqueName, boolean createIfNotFound);

    Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change);

    Task<Void> discardAndClose(Snapshot snapshot);

    Task<String> delete(SnapshotMetadata metadata);

    Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot);

    Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload);

    Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots);

    Task<Integer> getMaxDataSize();

    Task<Integer> getMaxCoverImageSize();

    static SnapshotMetadata getSnapshotFromBundle(Bundle extras) {
        return extras == null ? null : extras.getParcelable(EXTRA_SNAPSHOT_METADATA);
    }

    final class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    /**
     * Lacks the real class's getResolutionSnapshotContents, so a resolution here passes a whole
     * Snapshot.
     */
    final class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        /** The version the server holds. */
        public Snapshot getSnapshot() {
            return snapshot;
        }

        /** The version written on top of an older one. */
        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
