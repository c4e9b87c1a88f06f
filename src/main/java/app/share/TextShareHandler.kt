/*
 * Shares plain text through the system chooser, optionally with a title and a preview image. A
 * coroutine on the activity's scope rejects empty text, builds a text send intent, and adds the
 * title and, when possible, a preview image URI as ClipData. It then launches a chooser through
 * the base class. Empty text and launch failures go to resultCallback at once, and a completed
 * chooser is reported as success by the base class.
 */
package app.share

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import app.activity.scopeOf
import errors.ErrorCodes
import result.ShareResult
import app.intent.IntentFactory
import app.util.ActivityExtensions
import errors.ErrorFactory
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.SystemShareTextContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import share.getImageUri

class TextShareHandler(private val activity: Activity, activityResultCaller: ActivityResultCaller) :
    ShareLauncherBase(activity, activityResultCaller) {

    override fun share(sharingContent: ShareContent) {
        // Content of any other type throws ClassCastException.
        shareText(sharingContent as SystemShareTextContent)
    }

    fun shareText(content: SystemShareTextContent) {
        activity.scopeOf().launch(Dispatchers.Main.immediate) {
            if (content.sharingContent.isEmpty()) {
                resultCallback?.onResult(ShareResult.Failure<Unit>(ErrorFactory.create(ErrorCodes.UNKNOWN_ERROR, null)))
                return@launch
            }
            val shareIntent = IntentFactory.createTextIntent(content.sharingContent).apply {
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                // The preview image is only tried when a title is present; an image without a
                // title is ignored.
                if (content.previewTitle.isNotEmpty()) {
                    putExtra(Intent.EXTRA_TITLE, content.previewTitle)
                    // apply is inline, so this suspend call runs inside the launched coroutine.
                    attachPreviewImage(this, content)
                }
            }
            val chooserIntent = createChooserIntent(shareIntent)
            val launchResult = ActivityExtensions.launchForResult(getLauncher(), chooserIntent)
            if (launchResult is ShareResult.Failure) {
                resultCallback?.onResult(launchResult)
            }
        }
    }

    /**
     * Leaves the intent unchanged when the image is null or invalid or yields no URI, so the text
     * share still goes ahead without a preview.
     */
    private suspend fun attachPreviewImage(targetIntent: Intent, textContent: SystemShareTextContent) {
        val previewImage = textContent.previewImage
        if (previewImage == null || previewImage.isInvalid()) {
            return
        }
        val uri = getImageUri(previewImage, "share_text_preview_image")
        if (uri != null) {
            // The image URI goes in ClipData so the chooser can read it for its preview under the
            // read grant set above.
            targetIntent.clipData = ClipData.newRawUri(null, uri)
        }
    }
}
