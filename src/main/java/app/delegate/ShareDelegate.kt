/*
 * Base of a per-platform share job; subclasses implement share. The callback field stays null
 * until a caller sets it.
 */
package app.delegate

import android.app.Activity
import com.ixtefen.sdk.android.share.model.ShareContent
import result.ResultCallback

/**
 * One share job on one platform; the result goes to [resultCallback].
 */
abstract class ShareDelegate(activity: Activity) {
    var resultCallback: ResultCallback? = null

    abstract fun share(sharingContent: ShareContent)

    /**
     * Only forwards to share.
     */
    fun execute(content: ShareContent) = share(content)
}
