/*
 * Starts an activity and reports a missing handler as a ShareResult failure instead of an
 * exception; any other exception from startActivity still propagates.
 */
package ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import errors.ErrorCodes
import result.ShareResult

object ActivityLauncher {
    /** Starts [intent] from [activity]; no activity for it gives ACTIVITY_NOT_FOUND. */
    @JvmStatic
    fun start(activity: Activity, intent: Intent): ShareResult<Unit> = try {
        activity.startActivity(intent)
        ShareResult.success()
    } catch (e: ActivityNotFoundException) {
        ShareResult.Failure(ErrorCodes.ACTIVITY_NOT_FOUND)
    }
}
