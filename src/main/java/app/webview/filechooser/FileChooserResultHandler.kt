/*
 * Runs one pick-content round trip for a given intent. Construction registers a launcher with the
 * activity's result registry, launch() starts it, and the answer comes back through
 * onActivityResult. handleResult turns the result into a URI array, preferring multi-item ClipData
 * over the single data URI, and calls resultHandler once per result. Each result unregisters the
 * launcher, so an instance serves one launch.
 */
package app.webview.filechooser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.activity.ActivityResultRegistrar
import com.ixtefen.sdk.android.webview.ui.WebViewActivity
import intentsender.GetMultipleContentsContract

internal class FileChooserResultHandler(
    activity: WebViewActivity,
    private val intent: Intent,
    private val resultHandler: (Array<Uri>?) -> Unit,
) : ActivityResultCallback<ActivityResult> {
    private val launcher = ActivityResultRegistrar(activity).register(
        GetMultipleContentsContract(),
        activity.activityResultRegistry,
        this
    )

    private val emptyUris
        get() = emptyArray<Uri>()


    override fun onActivityResult(result: ActivityResult) {
        handleResult(result)
    }

    fun launch() {
        launcher.launch(intent)
    }

    fun handleResult(result: ActivityResult) {
        this.launcher.unregister()

        when (result.resultCode) {
            Activity.RESULT_OK -> {
                val data = result.data ?: run {
                    resultHandler(this.emptyUris)
                    return
                }

                val clipDataUris = data.clipData?.let(ClipDataUris::getUris)
                if (clipDataUris != null) {
                    resultHandler(clipDataUris.toTypedArray())
                    return
                }

                val uri = data.data
                if (uri != null) {
                    resultHandler(arrayOf(uri))
                    return
                }
            }
        }

        // Any non-OK code, or an OK result without a URI, ends here with an empty array rather
        // than null.
        resultHandler(this.emptyUris)
    }
}
