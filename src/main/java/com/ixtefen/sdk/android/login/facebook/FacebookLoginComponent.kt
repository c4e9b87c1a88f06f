package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import C1.ActivityHelper
import login.session.LoginComponent
import login.facebook.FacebookLoginProvider
import login.facebook.FacebookLoginStrategy
import login.facebook.FacebookLogoutStep
import auth.login.LoginActivityBase
import auth.login.LoginRefresher
import auth.login.LoginProvider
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

    override fun supportedPlatformTypes(): IntArray = platformIds

    override fun install(context: Context) {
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

    override fun createActivityHandler(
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

    override fun createProvider(platform: Int, activity: Activity): LoginProvider {
        return FacebookLogoutStep()
    }
}
