/*
 * Takes the selector activity's result and hands exactly one choice to the current SnapshotManager
 * session. The result code and data are checked first, then the new-snapshot flag, then the
 * snapshot in the extras.
 */
package V1

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.login.recall.SnapshotManager
import app.login.recall.SnapshotManager.SnapshotChoice
import com.google.android.gms.games.SnapshotsClient
import errors.ErrorCodes
import result.ShareResult

/**
 * Turns the snapshot selector's result into a [SnapshotChoice] for the shared selection session;
 * a cancelled selector becomes USER_CANCELLED.
 */
class SaveResultCallback(private val activity: Activity) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val data = result.data
        val choice: ShareResult<Any?> = when {
            // Any result code other than RESULT_OK, or a missing intent, counts as a cancel.
            result.resultCode != Activity.RESULT_OK || data == null -> ShareResult.Failure(ErrorCodes.USER_CANCELLED)
            // The new-snapshot flag wins over any snapshot the extras may hold.
            data.getBooleanExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, false) -> ShareResult.Success(SnapshotChoice.CreateNew)
            else -> SnapshotsClient.getSnapshotFromBundle(data.extras)
                ?.let { ShareResult.Success(SnapshotChoice.LoadExisting(it.uniqueName)) }
                ?: ShareResult.Failure(ErrorCodes.NO_DATA)
        }
        // If no session is open, the choice is not reported anywhere.
        SnapshotManager.session?.reportDroppedData(activity, choice)
    }
}
