/*
 * Lets the system share flow supply a handler for a share. supportedTypes lists the single
 * platform type -1. createDelegate picks a handler by the runtime type of the content and passes
 * along the activity and result caller. @AutoService registers the class as a ShareComponent
 * service so it can be found at runtime.
 */
package com.ixtefen.sdk.android.share.system

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.ixtefen.sdk.android.share.model.SystemShareTextContent
import com.google.auto.service.AutoService
import component.ShareComponent
import app.share.ImageShareHandler
import app.share.TextShareHandler
import app.share.VideoShareHandler
import app.delegate.ShareDelegate

/**
 * Component to handle the [SystemShareTextContent].
 */
@AutoService(ShareComponent::class)
class SystemShareComponent : ShareComponent() {
    override val supportedTypes: IntArray = intArrayOf(-1)

    override fun createDelegate(
        platformType: Int,
        content: ShareContent,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): ShareDelegate? {
        // The branches are tested in order, and platformType is ignored, so any other content type
        // returns null.
        return when (content) {
            is SystemShareTextContent -> TextShareHandler(activity, activityResultCaller)
            is ShareImageContent -> ImageShareHandler(activity, activityResultCaller)
            is ShareVideoContent -> VideoShareHandler(activity, activityResultCaller)
            else -> null
        }
    }
}
