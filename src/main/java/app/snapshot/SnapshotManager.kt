/*
 * Tracks which snapshot names are open, closing or being deleted, so that opens, commits, discards
 * and deletes on the same name through a SnapshotsClient are ordered rather than overlapping. An
 * open claims a name by adding a deferred to the map. A commit, discard or delete then adds the
 * name to the closing set, and removing both completes the deferred, resuming any caller suspended
 * on it. Each successful openSnapshot or retryResolve leaves its entry registered until
 * commitAndClose, discardAndClose or a failure path removes it. The begin helpers and the removal
 * are synchronized on the object, while the client calls run outside that lock.
 */
package app.snapshot

import app.login.recall.SnapshotManager.ConflictCallback
import app.login.recall.SnapshotManager.SnapshotCallback
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.SnapshotsClient.DataOrConflict
import com.google.android.gms.games.SnapshotsClient.SnapshotConflict
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import errors.ErrorCodes
import errors.ErrorFactory
import logging.LogUtils
import result.ShareResult
import tasks.awaitResult
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Handles opening, closing, committing, and conflict resolution of snapshots.
 */
object SnapshotManager {

    /**
     * Holds one entry per snapshot name from the moment an open or delete claims it until a close removes
     * it. Waiters suspend on the deferred, and it is completed when the entry is removed.
     */
    private val snapshots = mutableMapOf<String, CompletableDeferred<Unit>>()
    /**
     * Names here have a close or delete in progress. A name in the map but not here is open and
     * can be claimed by a close, and the mark is cleared together with the map entry.
     */
    private val closingKeys = mutableSetOf<String>()

    /**
     * Claims the open entry for closing, commits the changes and releases the entry. Unlike
     * discardAndClose, a concurrent close gives a failure instead of waiting, and a name with no
     * entry fails with "snapshot already closed".
     */
    suspend fun commitAndClose(client: SnapshotsClient, snapshot: Snapshot, snapshotContents: SnapshotMetadataChange): ShareResult<Unit> {
        val metadata = snapshot.metadata
        val uniqueName = metadata.uniqueName
        return when (beginCommit(uniqueName)) {
            is CommitState.AbsentState -> ShareResult.Failure(ErrorFactory.create(ErrorCodes.SNAPSHOT_ERROR, "snapshot already closed"))
            is CommitState.ClosingState -> ShareResult.Failure(ErrorFactory.create(ErrorCodes.SNAPSHOT_ERROR, "snapshot is closing"))
            is CommitState.ClaimedState -> {
                try {
                    // While the commit runs the name stays marked as closing, so concurrent opens
                    // and deletes on it wait on its deferred and other commits fail.
                    val result = client.commitAndClose(snapshot, snapshotContents).awaitResult(ErrorCodes.SNAPSHOT_ERROR)
                    LogUtils.debug("CommitAndClose complete, closing $uniqueName")
                    removeEntryLocked(uniqueName)
                    when (result) {
                        is ShareResult.Success -> ShareResult.success()
                        is ShareResult.Failure -> ShareResult.Failure(result.error)
                    }
                } finally {
                    // Releases the claim also when the commit throws or the coroutine is
                    // cancelled, so callers waiting on the deferred are resumed.
                    removeEntryLocked(uniqueName)
                }
        } }
    }

    /**
     * Deletes a snapshot that is not currently open. If the name is free, beginDelete marks it as
     * closing before the delete runs, so an open started meanwhile waits. If a close or delete
     * holds it, this waits once and claims again, failing with "is open" unless the retry gets the
     * idle state.
     */
    suspend fun deleteAndClose(client: SnapshotsClient, metadata: SnapshotMetadata): ShareResult<String> {
        val uniqueName = metadata.uniqueName
        when (val r = beginDelete(uniqueName)) {
            is OpenState.OpenedState -> return ShareResult.Failure(ErrorFactory.create(ErrorCodes.SNAPSHOT_ERROR, "is open"))
            is OpenState.ConflictOpenState -> {
                // wait for the pending close, then claim the entry again
                r.waitFor.await()
                // Example: the awaited close finishes, but another open claims the name first;
                // this check then sees OpenedState and the delete fails instead of waiting again.
                if (beginDelete(uniqueName) !is OpenState.IdleOpenState) {
                    return ShareResult.Failure(ErrorFactory.create(ErrorCodes.SNAPSHOT_ERROR, "is open"))
                }
            }
            is OpenState.IdleOpenState -> {}
        }
        try {
            // The claim made by beginDelete is released in the finally whether the delete
            // succeeds, fails or is cancelled.
            return client.delete(metadata).awaitResult()
        } finally {
            removeEntryLocked(uniqueName)
        }
    }

    /**
     * Releases an open snapshot without saving it. A name with no entry counts as already closed
     * and gives success. If another close holds the name, this waits for that close to finish and
     * also reports success, so a discard after any close succeeds.
     */
    suspend fun discardAndClose(client: SnapshotsClient, snapshot: Snapshot): ShareResult<Unit> {
        val metadata = snapshot.metadata
        val uniqueName = metadata.uniqueName
        return when (val r = beginCommit(uniqueName)) {
            is CommitState.AbsentState -> ShareResult.success()
            is CommitState.ClosingState -> { r.waitFor.await(); ShareResult.success() }
            is CommitState.ClaimedState -> {
                try {
                    when (val result = client.discardAndClose(snapshot).awaitResult()) {
                        is ShareResult.Success -> ShareResult.success()
                        is ShareResult.Failure -> ShareResult.Failure(result.error)
                    }
                } finally {
                    // Runs the release even when the discard was cancelled, completing the
                    // deferred for any waiters.
                    withContext(NonCancellable) {
                        removeEntryLocked(uniqueName)
                    }
                }
        } }
    }

    /** Opens a snapshot and registers it as open until it is closed. */
    suspend fun openSnapshot(client: SnapshotsClient, uniqueName: String, create: Boolean): ShareResult<DataOrConflict<Snapshot>> {
        // Set only once this call has put its own entry in the map, so the cancellation handler
        // removes an entry only when this call owns it.
        var added = false
        try {
            // AbsentDeleteState means the name is already registered as open; BusyDeleteState
            // means a close or delete holds it.
            var state = beginOpen(uniqueName)
            if (state is DeleteState.AbsentDeleteState) {
                return ShareResult.Failure(ErrorFactory.create(ErrorCodes.SNAPSHOT_ERROR, "already open"))
            }
            if (state is DeleteState.BusyDeleteState) {
                // Waits once for the holder to release the name. Example: if a different open
                // claims it before this retry, the second beginOpen returns AbsentDeleteState and
                // this call fails with "is closing".
                state.waitFor.await()
                state = beginOpen(uniqueName)
            }
            if (state !is DeleteState.ClaimedDeleteState) {
                return ShareResult.Failure(ErrorFactory.create(ErrorCodes.SNAPSHOT_ERROR, "is closing"))
            }
            added = true
            // On success, including a conflict result, the entry stays registered and the snapshot
            // counts as open until a close removes it.
            val result = client.open(uniqueName, create).awaitResult(ErrorCodes.SNAPSHOT_ERROR)
            if (result is ShareResult.Failure) {
                // A failed open leaves nothing to close, so the claim is dropped here.
                removeEntryLocked(uniqueName)
            }
            return result
        }
        catch (e: CancellationException) {
            if (added) {
                withContext(NonCancellable) {
                    removeEntryLocked(uniqueName)
                }
            }
            throw e
        }
    }

    /**
     * Opens the named snapshot, creating it if needed, and drives resolution through the callback
     * if the open reports a conflict. On success the returned snapshot stays registered as open,
     * and the caller must close it.
     */
    suspend fun retryResolve(client: SnapshotsClient, uniqueName: String, conflictCallback: ConflictCallback): ShareResult<Snapshot> {
        val opened = openSnapshot(client, uniqueName, true)
        if (opened is ShareResult.Failure) return ShareResult.Failure(opened.error)
        val result = (opened as ShareResult.Success).value
        if (!result.isConflict) {
            val snapshot = result.data
            return if (snapshot != null) ShareResult.Success(snapshot)
            else ShareResult.Failure(ErrorFactory.create(ErrorCodes.GENERAL_ERROR, "snapshot is null"))
        }
        val resolved = resolveConflicts(client, result.conflict, conflictCallback)
        if (resolved is ShareResult.Failure) {
            // Resolution failed, so no snapshot is handed back to close; the entry from the open
            // is released here.
            removeEntryLocked(uniqueName)
        }
        return resolved
    }

    /**
     * Hands both versions to the callback and suspends until it reports a choice through onError
     * or gives up through onCancel. The id it reports must match the snapshotId of one of the two
     * snapshots, otherwise the result is INVALID_SNAPSHOT.
     */
    private suspend fun awaitConflictResolution(conflict: SnapshotConflict, conflictCallback: ConflictCallback): ShareResult<Snapshot> {
        val snapshot = conflict.snapshot
        val conflictingSnapshot = conflict.conflictingSnapshot
        return suspendCancellableCoroutine { continuation ->
            conflictCallback.onConflict(
                conflict.conflictId,
                snapshot,
                conflictingSnapshot,
                object : SnapshotCallback {
                    override fun onError(snapshotId: String) {
                        val selected = arrayOf(snapshot, conflictingSnapshot).firstOrNull { it.metadata.snapshotId == snapshotId }
                        val result: ShareResult<Snapshot> =
                            if (selected == null) ShareResult.Failure(ErrorCodes.INVALID_SNAPSHOT) else ShareResult.Success(selected)
                        // The active check and the caught IllegalStateException let the callback
                        // report more than once, or after cancellation, without throwing. Only the
                        // first report takes effect.
                        if (continuation.isActive) {
                            try {
                                continuation.resume(result)
                            } catch (ex: IllegalStateException) {
                                // already resumed
                            }
        }   }

                    override fun onCancel() {
                        if (continuation.isActive) {
                            try {
                                continuation.resume(ShareResult.Failure(ErrorCodes.USER_CANCELLED))
                            } catch (ex: IllegalStateException) {
                                // already resumed
                            }
        }   }   }    ) }
    }

    /**
     * Alternates between asking the callback for a choice and submitting it with resolveConflict,
     * because a resolve can itself report a new conflict. A missing conflict, a cancelled choice
     * or a failed resolve ends the loop with a failure.
     */
    private suspend fun resolveConflicts(client: SnapshotsClient, conflict_: SnapshotConflict?, conflictCallback: ConflictCallback): ShareResult<Snapshot> {
        var conflict: SnapshotConflict = conflict_ ?: return ShareResult.Failure(ErrorCodes.GENERAL_ERROR)
        // Example: if every resolve returns another conflict, the callback makes five choices, the
        // sixth conflict is never offered, and the result is "too many conflicts".
        for (i in 1..5) { // at most 5 resolution attempts
            val selected = awaitConflictResolution(conflict, conflictCallback)
            if (selected is ShareResult.Failure) return selected
            val resolved = client.resolveConflict(conflict.conflictId, (selected as ShareResult.Success).value).awaitResult(ErrorCodes.SNAPSHOT_ERROR)
            if (resolved is ShareResult.Failure) return ShareResult.Failure(resolved.error)
            val result = (resolved as ShareResult.Success).value
            if (!result.isConflict) {
                val snapshot = result.data
                return if (snapshot != null) ShareResult.Success(snapshot)
                else ShareResult.Failure(ErrorFactory.create(ErrorCodes.GENERAL_ERROR, "snapshot is null"))
            }
            conflict = result.conflict ?: return ShareResult.Failure(ErrorCodes.GENERAL_ERROR)
        }
        return ShareResult.Failure(ErrorFactory.create(ErrorCodes.GENERAL_ERROR, "too many conflicts"))
    }

    // -- Helper methods and classes for concurrency management --

    private sealed class CommitState {
        /**
         * Result of beginCommit: the caller now holds the name for closing.
         */
        object ClaimedState: CommitState()
        /**
         * No entry exists, so nothing is open under this name.
         */
        object AbsentState: CommitState()
        /**
         * Another close or delete holds the name; waitFor completes when it is released.
         */
        class ClosingState(val waitFor: CompletableDeferred<Unit>): CommitState()
    }
    private sealed class DeleteState {
        /**
         * Result of beginOpen: the caller added an entry and owns the name.
         */
        object ClaimedDeleteState: DeleteState()
        /**
         * The name is already open and not closing.
         */
        object AbsentDeleteState: DeleteState()
        /**
         * The name is closing or being deleted; waitFor completes on release.
         */
        class BusyDeleteState(val waitFor: CompletableDeferred<Unit>): DeleteState()
    }
    private sealed class OpenState {
        /**
         * Result of beginDelete: the name is open and not closing.
         */
        object OpenedState: OpenState()
        /**
         * The name was free, and beginDelete has claimed it.
         */
        object IdleOpenState: OpenState()
        /**
         * A close or delete holds the name; waitFor completes on release.
         */
        class ConflictOpenState(val waitFor: CompletableDeferred<Unit>): OpenState()
    }
    /**
     * Clears both the closing mark and the entry. Completing the removed deferred resumes every
     * caller suspended on it; when no entry exists, no deferred is completed.
     */
    @Synchronized private fun removeEntryLocked(snapshotName: String) {
        closingKeys.remove(snapshotName)
        snapshots.remove(snapshotName)?.complete(Unit)
    }
    /**
     * Moves an open entry to closing by adding the name to closingKeys. The deferred is kept, so
     * waiters still resume only on removal.
     */
    @Synchronized private fun beginCommit(snapshotName: String): CommitState = snapshots.let {
        if (!it.containsKey(snapshotName)) CommitState.AbsentState else when (closingKeys.contains(snapshotName)) {
            true -> CommitState.ClosingState(it[snapshotName]!!)
            else -> CommitState.ClaimedState.also { closingKeys.add(snapshotName) }
    }   }
    /**
     * When no entry exists, the closing mark and a map entry are added for the delete, so an open
     * waits for it.
     */
    @Synchronized private fun beginDelete(snapshotName: String): OpenState = snapshots.let {
        when (it.containsKey(snapshotName)) {
            true -> when (closingKeys.contains(snapshotName)) { // true -> closing
                true -> OpenState.ConflictOpenState(it[snapshotName]!!)
                else -> OpenState.OpenedState
            }
            else -> OpenState.IdleOpenState.also { closingKeys.add(snapshotName); snapshots[snapshotName] = CompletableDeferred() }
    }   }

    /**
     * Claims a free name with a fresh deferred. Unlike beginDelete, it adds no closing mark, and
     * that absence is what marks the entry as open.
     */
    @Synchronized private fun beginOpen(snapshotName: String): DeleteState = snapshots.let {
        if (it.containsKey(snapshotName)) when (closingKeys.contains(snapshotName)) {
            true -> DeleteState.BusyDeleteState(it[snapshotName]!!)
            else -> DeleteState.AbsentDeleteState
        } else {
            DeleteState.ClaimedDeleteState.also { snapshots[snapshotName] = CompletableDeferred() }
    }   }

}
