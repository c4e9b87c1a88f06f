/*
 * Each plugin lists the platform type codes it serves. createDelegate builds a ShareDelegate for
 * one share of the content on one platform, or returns null.
 */
package component

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import app.delegate.ShareDelegate
import com.ixtefen.sdk.android.share.model.ShareContent

/**
 * A share platform plugin, found through ServiceLoader (META-INF/services/component.ShareComponent).
 */
abstract class ShareComponent {
    abstract val supportedTypes: IntArray

    abstract fun createDelegate(
        platformType: Int,
        content: ShareContent,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): ShareDelegate?
}
