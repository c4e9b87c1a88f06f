/*
 * Looks up a share component through ServiceLoader for a share type, asks it for a delegate, and
 * routes the delegate's result to the hosting activity. The activity receives results only if it
 * implements ShareTarget.
 */
package sharing

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import app.delegate.ShareDelegate
import com.ixtefen.sdk.android.share.model.ShareContent
import component.ShareComponent
import result.ResultCallback
import result.ShareResult
import java.util.ServiceLoader

/** Told the outcome of the share it hosts. */
interface ShareTarget {
    fun onResult(result: ShareResult<*>)
}

object ShareTaskFactory {
    /**
     * The delegate of the first ShareComponent (ServiceLoader) that supports [type], its results
     * going to [activity] when that is a ShareTarget; null when no component takes the type or the
     * content.
     */
    fun create(activity: Activity, caller: ActivityResultCaller, type: Int, content: ShareContent): ShareDelegate? {
        // Components are tried in ServiceLoader's discovery order. The first whose supportedTypes
        // contains the type wins, even if its createDelegate then returns null.
        val component = ServiceLoader.load(ShareComponent::class.java, ShareComponent::class.java.classLoader)
            .firstOrNull { type in it.supportedTypes } ?: return null
        return component.createDelegate(type, content, activity, caller)?.apply {
            // A host that is not a ShareTarget gets no result; the result is dropped.
            resultCallback = ResultCallback { (activity as? ShareTarget)?.onResult(it) }
        }
    }
}
