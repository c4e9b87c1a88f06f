package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import C1.ActivityHelper
import G1.LoginComponent
import I1.FacebookLoginProvider
import I1.FacebookLoginStrategy
import I1.FacebookLogoutStep
import Q1.LoginActivityBase
import Q1.LoginRefresher
import Q1.LogoutStep
import com.facebook.F_2
import com.google.auto.service.AutoService
import k1.AppContextHolder
import w1.SdkConfig

@AutoService(LoginComponent::class)
class FacebookLoginComponent : LoginComponent() {
    /**
     * This component answers only for platform id 3.
     */
    private val platformIds = intArrayOf(3)

    override fun getPlatformIds(): IntArray = platformIds

    override fun initialize(context: Context) {
        F_2.X(SdkConfig.isDebugMode())
    }

    override fun supportsPlatform(platform: Int): Boolean {
        // The app id and client token from AppContextHolder are passed on only when the base check
        // accepts the platform. Listing platforms therefore has this side effect.
        return super.supportsPlatform(platform).also { isRequested ->
            if (isRequested) {
                F_2.Y(AppContextHolder.getInstance().facebookAppId)
                F_2.Z(AppContextHolder.getInstance().facebookClientToken)
            }
        }
    }

    override fun createLogin(
        platform: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): LoginActivityBase {
        return FacebookLoginProvider(activity, activityResultCaller)
    }

    override fun createRefresher(platform: Int, activity: Activity): LoginRefresher {
        // The refresher runs in the coroutine scope tied to this activity.
        return FacebookLoginStrategy(ActivityHelper.getCoroutineScope(activity))
    }

    override fun createLogout(platform: Int, activity: Activity): LogoutStep {
        return FacebookLogoutStep()
    }
}
