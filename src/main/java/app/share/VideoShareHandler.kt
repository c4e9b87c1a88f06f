/*
 * Shares one video through the system chooser, following the same steps as the image path. It
 * validates the content, resolves a URI through getVideoUri, builds a send intent with a read
 * grant, and wraps it in the base class's chooser before launching it. Invalid content, an
 * unresolved URI and a failed launch reach resultCallback at once, while a completed chooser is
 * reported as success by the base class.
 */
package app.share

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import app.activity.scopeOf
import errors.ErrorCodes
import app.constants.ShareMediaType
import result.ShareResult
import app.intent.IntentFactory
import app.util.ActivityExtensions
import errors.ErrorFactory
import app.util.IntentUriGrant
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import share.getVideoUri

class VideoShareHandler(private val activity: Activity, activityResultCaller: ActivityResultCaller) :
    ShareLauncherBase(activity, activityResultCaller) {

    override fun share(sharingContent: ShareContent) {
        // Content of any other type throws ClassCastException.
        shareVideo(sharingContent as ShareVideoContent)
    }

    fun shareVideo(content: ShareVideoContent) {
        activity.scopeOf().launch(Dispatchers.Main.immediate) {
            if (content.isInvalid()) {
                resultCallback?.onResult(ShareResult.Failure<Unit>(ErrorFactory.create(ErrorCodes.UNKNOWN_ERROR, null)))
                return@launch
            }
            val uri = getVideoUri(content, "share_video")
            if (uri == null) {
                resultCallback?.onResult(ShareResult.Failure<Unit>(ErrorFactory.create(ErrorCodes.UNKNOWN_ERROR, null)))
                return@launch
            }
            val shareIntent = IntentFactory.createVideoIntent(uri).apply {
                IntentUriGrant.grant(this, uri, ShareMediaType.VIDEO)
                // This is set after the grant call and by assignment, so this read flag is the
                // only flag the intent keeps.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            val chooserIntent = createChooserIntent(shareIntent)
            val launchResult = ActivityExtensions.launchForResult(getLauncher(), chooserIntent)
            // Only a failed launch is reported here.
            if (launchResult is ShareResult.Failure) {
                resultCallback?.onResult(launchResult)
            }
        }
    }
}
