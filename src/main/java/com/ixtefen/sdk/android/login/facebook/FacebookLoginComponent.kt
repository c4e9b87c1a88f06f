/*
 * Login component for platform id 3, registered through AutoService as a LoginComponent service,
 * that returns the Facebook login handler, refresher and provider objects. install only copies the
 * debug flag from the app config into the SDK. The application id and client token are set in
 * supportsPlatform each time it accepts a platform, so being asked about a platform is enough to
 * configure the SDK.
 */
package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import app.activity.scopeOf
import login.session.LoginComponent
import login.facebook.FacebookLoginProvider
import login.facebook.FacebookLoginStrategy
import login.facebook.FacebookLogoutStep
import auth.login.LoginActivityBase
import auth.login.LoginRefresher
import auth.login.LoginProvider
import com.facebook.FacebookSdk
import com.google.auto.service.AutoService
import core.AppContextHolder

@AutoService(LoginComponent::class)
class FacebookLoginComponent : LoginComponent() {
    private val platformIds = intArrayOf(3)

    override fun supportedPlatformTypes(): IntArray = platformIds

    override fun install(context: Context) {
        FacebookSdk.setIsDebugEnabled(AppContextHolder.config.isDebugEnabled)
    }

    override fun supportsPlatform(platform: Int): Boolean {
        return super.supportsPlatform(platform).also { isRequested ->
            if (isRequested) {
                // Throws NullPointerException if facebookAppId is null when platform 3 is
                // accepted, and that check can happen during LoginManager2.requestPlatformList
                // filtering.
                FacebookSdk.setApplicationId(AppContextHolder.facebookAppId!!)
                FacebookSdk.setClientToken(AppContextHolder.facebookClientToken)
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
        return FacebookLoginStrategy(activity.scopeOf())
    }

    override fun createProvider(platform: Int, activity: Activity): LoginProvider {
        return FacebookLogoutStep()
    }
}
