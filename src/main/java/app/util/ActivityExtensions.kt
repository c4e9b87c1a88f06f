/*
 * Starts other activities and turns the platform's ActivityNotFoundException into a ShareResult
 * failure with ACTIVITY_NOT_FOUND, so callers branch on a result instead of catching.
 */
package app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import errors.ErrorCodes
import result.ShareResult

object ActivityExtensions {
    /** Launches [intent]; no activity for it gives ACTIVITY_NOT_FOUND. */
    fun launchForResult(launcher: ActivityResultLauncher<Intent>, intent: Intent): ShareResult<Unit> = try {
        // Only ActivityNotFoundException is caught here; any other exception from launch
        // propagates to the caller.
        launcher.launch(intent)
        ShareResult.success()
    } catch (e: ActivityNotFoundException) {
        ShareResult.Failure(ErrorCodes.ACTIVITY_NOT_FOUND)
    }
}

/** Opens [url] in another app (a browser or the app that owns the link). */
fun Activity.openUrl(url: String): ShareResult<Unit> = try {
    // Uri.parse is lenient, so a string that no app can view ends up in the catch below rather
    // than failing here.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    ShareResult.success()
} catch (e: ActivityNotFoundException) {
    ShareResult.Failure(ErrorCodes.ACTIVITY_NOT_FOUND)
}
