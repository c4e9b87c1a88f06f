/*
 * Hands a share request unchanged to ShareProxyActivity, started from the activity given at
 * construction; the outcome arrives only through the callback.
 */
package share

import android.app.Activity
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.ui.ShareProxyActivity
import result.ResultCallback

/** Shares through ShareProxyActivity on the given platform type (-1: the system share sheet). */
class SystemShareSender(private val activity: Activity) {
    fun share(platformType: Int, content: ShareContent, callback: ResultCallback) {
        ShareProxyActivity.startShare(activity, platformType, content, callback)
    }
}
