/*
 * Holds the chooser launching shared by the media handlers. It registers one activity-result
 * launcher at construction, builds a titled chooser around a subclass's send intent, and reports
 * any return from that chooser as a success. Subclasses call createChooserIntent, then launch
 * through getLauncher. On API 22 and above the chooser also notifies a broadcast receiver of the
 * picked target.
 */
package app.share

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.constants.PendingIntentFlag
import core.AppContextHolder
import core.BuildUtils
import result.ShareResult
import app.core.ShareStrings
import app.delegate.ShareDelegate
import app.util.IntentUriGrant
import com.ixtefen.sdk.android.share.listener.ShareSheetUserSelectionReceiver

abstract class ShareLauncherBase(
    activity: Activity,
    activityResultCaller: ActivityResultCaller
) : ShareDelegate(activity) {

    /**
     * This is registered in the constructor because androidx requires registration before the
     * caller reaches STARTED, so a handler must be built early in the host's lifecycle.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        activityResultCaller.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            deliverResult(it)
        }

    // Any return from the chooser is reported as a success.
    private fun deliverResult(activityResult: ActivityResult) {
        resultCallback?.onResult(ShareResult.success())
    }

    // Lets ShareSheetUserSelectionReceiver be told which target the user picked.
    private fun createSelectionSender(): IntentSender {
        val context = AppContextHolder.context
        val callbackIntent = Intent(context, ShareSheetUserSelectionReceiver::class.java)
        // Request code 0 with an equal intent makes every call resolve to the same PendingIntent,
        // which UPDATE_CURRENT refreshes.
        return PendingIntent.getBroadcast(
            context,
            0,
            callbackIntent,
            IntentUriGrant.pendingFlags(PendingIntentFlag.UPDATE_CURRENT)
        ).intentSender
    }

    protected fun createChooserIntent(sourceIntent: Intent): Intent {
        val title = AppContextHolder.context.getString(ShareStrings.chooserTitle)
        // The IntentSender overload of createChooser exists only from API 22.
        return if (BuildUtils.ShareVersionCheck.apiLevel() >= 22) {
            Intent.createChooser(sourceIntent, title, createSelectionSender())
        } else {
            Intent.createChooser(sourceIntent, title)
        }
    }

    protected fun getLauncher(): ActivityResultLauncher<Intent> {
        return launcher
    }
}
