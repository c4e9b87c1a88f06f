package com.ixtefen.sdk.android.login.google

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import G1.LoginComponent
import K1.GoogleLoginProvider
import K1.GoogleSignOutHelper
import Q1.LoginActivityBase
import Q1.LogoutStep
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

    override fun getPlatformIds(): IntArray = platformIds

    override fun createLogin(
        platform: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): LoginActivityBase {
        return GoogleLoginProvider(activity, activityResultCaller)
    }

    override fun createLogout(platform: Int, activity: Activity): LogoutStep {
        return GoogleSignOutHelper(activity)
    }
}
