package com.ixtefen.sdk.android.login.google

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import login.session.LoginComponent
import app.login.GoogleLoginProvider
import app.login.GoogleSignOutHelper
import auth.login.LoginActivityBase
import auth.login.LoginProvider
import com.google.auto.service.AutoService

/**
 * Registered as a LoginComponent service so the plugin loader can find it. It has no initialize or
 * refresher override, so the base class behaviour applies.
 */
@AutoService(LoginComponent::class)
class GoogleLoginComponent : LoginComponent() {
    /**
     * This component answers only for platform id 8.
     */
    private val platformIds = intArrayOf(8)

    override fun supportedPlatformTypes(): IntArray = platformIds

    override fun createActivityHandler(
        platform: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): LoginActivityBase {
        return GoogleLoginProvider(activity, activityResultCaller)
    }

    override fun createProvider(platform: Int, activity: Activity): LoginProvider {
        return GoogleSignOutHelper(activity)
    }
}
