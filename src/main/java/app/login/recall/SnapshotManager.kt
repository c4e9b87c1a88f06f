/*
 * Wraps Play Games snapshot client calls so that each one first awaits a sign-in result from
 * PgsSignInManager and touches the lazily created snapshots client only after sign-in succeeds.
 * Each public operation launches on the main dispatcher in the activity-derived scope and turns
 * both sign-in failure and client failure into a ShareResult. Open and save go through
 * retryResolve with the caller's ConflictCallback, then read or write bytes on the IO dispatcher
 * and close the snapshot by discard or commit. Selection results travel through one
 * SnapshotSession held in a companion field, which is created on demand and released through an
 * activity lifecycle observer.
 */
package app.login.recall

import android.app.Activity
import android.content.Intent
import app.activity.scopeOf
import com.google.android.gms.games.AnnotatedData
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.ixtefen.sdk.android.login.pgs.model.AllSnapshots
import com.ixtefen.sdk.android.login.pgs.model.CloudSaveCoverImage
import com.ixtefen.sdk.android.login.pgs.ui.PlayGamesProxyActivity
import errors.ErrorCodes
import errors.ErrorFactory
import result.ResultCallback
import result.ShareResult
import tasks.awaitResult
import ui.observeLifecycle
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Play Games snapshot operations for [activity], each run only after the sign-in check
 * and routed through [app.snapshot.SnapshotManager].
 */
class SnapshotManager(private val activity: Activity) : CoroutineScope {

    /**
     * The CoroutineScope this class implements is this activity-derived scope, so every launch
     * below runs in its context.
     */
    private val scope = activity.scopeOf()

    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    private val signInGate = PgsSignInManager(activity)
    /**
     * Lazy creation defers getSnapshotsClient to first use, and every method reads client only
     * inside the branch where sign-in succeeded.
     */
    private val clientLazy = lazy { PlayGames.getSnapshotsClient(activity) }

    private val client get() = clientLazy.value

    /**
     * The same callback is passed into retryResolve for conflict handling and later receives the
     * final result through onResult.
     */
    interface ConflictCallback : ResultCallback {
        /**
         * Called when two snapshots have conflicting data.
         * Callback receives both snapshots and a resolver callback.
         */
        fun onConflict(
            conflictId: String,
            snapshot: Snapshot,
            conflictingSnapshot: Snapshot,
            cb: SnapshotCallback,
        )
    }

    /** Choice made in the snapshot selection UI. */
    sealed class SnapshotChoice {
        /** User picked an existing snapshot. */
        data class LoadExisting(val uniqueName: String) : SnapshotChoice()
        /** User chose to create a new snapshot. */
        data object CreateNew : SnapshotChoice()
    }

    /** Callback for snapshot selection. */
    interface SelectionCallback : ResultCallback {
        fun onLoadSnapshot(uniqueName: String)
        fun onCreateNew()
    }

    /** Resolver handed to [ConflictCallback.onConflict]. */
    interface SnapshotCallback {
        fun onCancel()
        fun onError(message: String)
    }

    /**
     * Deletes the snapshot [meta] once signed in and reports its result.
     */
    fun deleteSnapshot(meta: SnapshotMetadata, callback: ResultCallback) {
        launch(Dispatchers.Main) {
            // A sign-in Failure is passed on unchanged as the result, so callers see the sign-in
            // error rather than a snapshot error.
            val r = when (val signIn = signInGate.getSignInResult()) {
                is ShareResult.Success -> app.snapshot.SnapshotManager.deleteAndClose(client, meta)
                is ShareResult.Failure -> signIn
            }
            // The result type varies by branch, so it is widened with an unchecked cast to fit
            // ResultCallback.
            callback.onResult(r as ShareResult<Any?>)
        }
    }

    /**
     * Show UI to select a snapshot from the game's snapshots.
     */
    fun showSelectSnapshot(
        title: String,
        allowAddButton: Boolean,
        allowDelete: Boolean,
        maxSnapshots: Int,
    ) {
        launch(Dispatchers.Main) {
            val r = when (val signIn = signInGate.getSignInResult()) {
                is ShareResult.Success -> client.getSelectSnapshotIntent(title, allowAddButton, allowDelete, maxSnapshots).awaitResult()
                is ShareResult.Failure -> signIn
            }

            // This method takes no callback, so a failure is reported to the shared session
            // instead; when no session exists, the failure is not delivered anywhere.
            if (r is ShareResult.Failure) {
                session?.reportDroppedData(activity, r)
                return@launch
            }
            val intent = (r as ShareResult.Success<*>).value as Intent
            // On success the selection intent is handed to PlayGamesProxyActivity to start, and
            // nothing is reported from here.
            PlayGamesProxyActivity.launchSave(activity, intent)
        }
    }

    /** Load the list of snapshots for the game. */
    fun loadSnapshotList(callback: ResultCallback) {
        launch(Dispatchers.Main) {
            val loaded = when (val signIn = signInGate.getSignInResult()) {
                is ShareResult.Success -> client.load(true).awaitResult()
                is ShareResult.Failure -> signIn
            }
            val r = when (loaded) {
                is ShareResult.Success -> {
                    val buffer = loaded.value as AnnotatedData<SnapshotMetadataBuffer>
                    val metadataList = buffer.get()
                    // A null payload inside a successful task becomes a NO_DATA failure instead of
                    // an empty list.
                    if (metadataList == null) ShareResult.Failure(ErrorCodes.NO_DATA)
                    else {
                        val result = ArrayList<SnapshotMetadata>()
                        // Each entry is frozen into a standalone copy because use closes the
                        // buffer afterwards, and entries backed by a closed buffer are no longer
                        // valid.
                        metadataList.use { buf -> buf.forEach { m -> result.add(m.freeze()) } }
                        // The isStale flag is carried through so the caller can tell that the list
                        // may come from outdated data.
                        ShareResult.Success(
                            AllSnapshots(buffer.isStale, result),
                        )
                    }
                }
                is ShareResult.Failure -> loaded
            }
            callback.onResult(r as ShareResult<Any?>)
        }
    }

    /** Get the maximum cover image size. */
    fun getMaxCoverImageSize(callback: ResultCallback) {
        launch(Dispatchers.Main) {
            val r = when (val signIn = signInGate.getSignInResult()) {
                is ShareResult.Success -> client.maxCoverImageSize.awaitResult()
                is ShareResult.Failure -> signIn
            }
            callback.onResult(r as ShareResult<Any?>)
        }
    }

    /** Get the maximum data size. */
    fun getMaxDataSize(callback: ResultCallback) {
        launch(Dispatchers.Main) {
            val r = when (val signIn = signInGate.getSignInResult()) {
                is ShareResult.Success -> client.maxDataSize.awaitResult()
                is ShareResult.Failure -> signIn
            }
            callback.onResult(r as ShareResult<Any?>)
        }
    }

    /**
     * Open a snapshot for reading.
     * The snapshot is discarded and closed after reading.
     */
    fun openSnapshot(snapshotName: String, callback: ConflictCallback) {
        launch(Dispatchers.Main) {
            val r = when (val signIn = signInGate.getSignInResult()) {
                is ShareResult.Success ->
                    app.snapshot.SnapshotManager.retryResolve(client, snapshotName, callback)
                is ShareResult.Failure -> signIn
            }

            // This covers both a failed sign-in and any failure returned by retryResolve, and both
            // reach the callback directly.
            if (r is ShareResult.Failure) {
                callback.onResult(r as ShareResult<Any?>)
                return@launch
            }

            val snapshotData = (r as ShareResult.Success<Snapshot>).value
            val read: ShareResult<Any?> =
                withContext(Dispatchers.IO) {
                    // The finally block discards and closes the snapshot whether or not the read
                    // succeeds, so reading never commits changes.
                    try {
                        ShareResult.Success(snapshotData.snapshotContents.readFully())
                    } catch (e: Throwable) {
                        // Throwable is caught so any error raised while reading contents is
                        // reported as READ_FAILED rather than escaping the coroutine.
                        ShareResult.Failure(ErrorFactory.create(ErrorCodes.READ_FAILED, e.message))
                    } finally {
                        app.snapshot.SnapshotManager.discardAndClose(client, snapshotData)
                    }
                }
            callback.onResult(read)
        }
    }

    /**
     * Save snapshot data.
     * On a failed write the snapshot is discarded and closed instead of committed.
     */
    fun saveSnapshot(
        snapshotName: String,
        data: ByteArray,
        description: String,
        coverImage: CloudSaveCoverImage?,
        callback: ConflictCallback,
    ) {
        launch(Dispatchers.Main) {
            val r = when (val signIn = signInGate.getSignInResult()) {
                is ShareResult.Success ->
                    app.snapshot.SnapshotManager.retryResolve(client, snapshotName, callback)
                is ShareResult.Failure -> signIn
            }

            if (r is ShareResult.Failure) {
                callback.onResult(r as ShareResult<Any?>)
                return@launch
            }

            val snapshot = (r as ShareResult.Success<Snapshot>).value
            val written: ShareResult<Any?> =
                withContext(Dispatchers.IO) {
                    // The cover bitmap is obtained on the IO dispatcher, before the write, and is
                    // recycled in finally after commit or discard.
                    val bitmap = coverImage?.obtainBitmap()
                    try {
                        snapshot.snapshotContents.writeBytes(data)
                        val builder = SnapshotMetadataChange.Builder()
                        // An empty description leaves the builder without a description change, so
                        // the snapshot's existing description is not overwritten with blank text.
                        if (description.isNotEmpty()) {
                            builder.setDescription(description)
                        }
                        bitmap?.let { builder.setCoverImage(it) }
                        // The commitAndClose result becomes the reported outcome of a successful
                        // write.
                        app.snapshot.SnapshotManager.commitAndClose(client, snapshot, builder.build())
                    } catch (e: Exception) {
                        // On a write or build failure the snapshot is discarded and the failure is
                        // reported to the callback.
                        app.snapshot.SnapshotManager.discardAndClose(client, snapshot)
                        ShareResult.Failure(ErrorFactory.create(ErrorCodes.SNAPSHOT_ERROR, e.message))
                    } finally {
                        // Recycling waits until commit or discard has returned, because commit
                        // still uses the bitmap.
                        bitmap?.recycle()
                    }
                }

            callback.onResult(written)
        }
    }

    /**
     * Observe the snapshot selection result, or clear it when no callback is given.
     */
    fun chooseSnapshot(callback: SelectionCallback?) {
        launch(Dispatchers.Main) {
            // The first call creates a session and registers its release; later calls reuse the
            // session held in the companion.
            val holder = session ?: createSession()
            if (callback == null) {
                // A null callback clears the held result rather than observing it.
                holder.clear(activity)
            } else {
                holder.observeResult(activity) { notifySelection(callback, it as ShareResult<Any?>) }
            }
        }
    }

    /**
     * Notify caller of snapshot selection.
     */
    private fun notifySelection(callback: SelectionCallback, result: ShareResult<Any?>) {
        // On Success the value is cast to SnapshotChoice and mapped to onLoadSnapshot or
        // onCreateNew, while a Failure goes to onResult.
        when (result) {
            is ShareResult.Success -> {
                when (val choice = (result as ShareResult.Success<SnapshotChoice>).value) {
                    is SnapshotChoice.LoadExisting -> callback.onLoadSnapshot(choice.uniqueName)
                    SnapshotChoice.CreateNew -> callback.onCreateNew()
                }
            }
            is ShareResult.Failure -> callback.onResult(result)
        }
    }

    private fun releaseSession(activity: Activity) {
        val s = session
        // The shared session is dropped only once it reports empty, so a session still holding a
        // result survives the lifecycle event.
        if (s?.isEmpty() == true) activeSession = null
    }

    /**
     * Creating a session also publishes it through the companion and registers releaseSession with
     * the activity lifecycle, so this runs only when no session exists.
     */
    private fun createSession(): SnapshotSession {
        val s = SnapshotSession()
        activeSession = s
        activity.observeLifecycle(::releaseSession)
        return s
    }

    companion object {
        /**
         * Read-only public view of the private field, shared by every SnapshotManager instance.
         */
        val session: SnapshotSession? get() = activeSession

        /**
         * Volatile makes a session set or cleared on one thread visible to readers on other
         * threads.
         */
        @Volatile private var activeSession: SnapshotSession? = null
    }
}
