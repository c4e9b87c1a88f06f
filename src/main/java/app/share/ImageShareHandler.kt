/*
 * Shares one image through the system chooser. share casts the content to an image type, then a
 * coroutine on the activity's scope validates it, resolves a content URI, builds a send intent
 * carrying that URI with a read grant, and launches a chooser through the base class's registered
 * launcher. Invalid content, an unresolved URI or a failed launch is reported at once through
 * resultCallback. A chooser that opens reports back later through the base class's result handler.
 */
package app.share

import android.app.Activity
import android.content.ClipData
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
import com.ixtefen.sdk.android.share.model.ShareImageContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import share.getImageUri

class ImageShareHandler(private val activity: Activity, activityResultCaller: ActivityResultCaller) :

    ShareLauncherBase(activity, activityResultCaller) {

    override fun share(sharingContent: ShareContent) {
        // Content of any other type throws ClassCastException here.
        shareImage(sharingContent as ShareImageContent)
    }

    fun shareImage(content: ShareImageContent) {
        activity.scopeOf().launch(Dispatchers.Main.immediate) {
            if (content.isInvalid()) {
                resultCallback?.onResult(ShareResult.Failure<Unit>(ErrorFactory.create(ErrorCodes.UNKNOWN_ERROR, null)))
                return@launch
            }
            val uri = getImageUri(content, "image_share")
            if (uri == null) {
                resultCallback?.onResult(ShareResult.Failure<Unit>(ErrorFactory.create(ErrorCodes.UNKNOWN_ERROR, null)))
                return@launch
            }
            val shareIntent = IntentFactory.createImageIntent(uri).apply {
                // Putting the URI in ClipData as well lets the read-permission flag reach the
                // chooser's targets.
                clipData = ClipData.newRawUri(null, uri)
                IntentUriGrant.grant(this, uri, ShareMediaType.IMAGE)
                // Assignment replaces any flags set earlier, leaving only the read grant.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            val chooserIntent = createChooserIntent(shareIntent)
            val launchResult = ActivityExtensions.launchForResult(getLauncher(), chooserIntent)
            // Success is not reported here; it arrives later through the launcher callback in
            // ShareLauncherBase.
            if (launchResult is ShareResult.Failure) {
                resultCallback?.onResult(launchResult)
            }
        }
    }
}
