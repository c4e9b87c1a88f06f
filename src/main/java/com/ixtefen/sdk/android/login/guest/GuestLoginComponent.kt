/*
 * Registers a LoginComponent through AutoService that claims only platform type 4 and answers
 * every handler request with a GuestLoginHandler for the given activity.
 */
package com.ixtefen.sdk.android.login.guest

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import auth.login.LoginActivityBase
import com.google.auto.service.AutoService
import login.session.LoginComponent
import guestauth.GuestLoginHandler

@AutoService(LoginComponent::class)
class GuestLoginComponent : LoginComponent() {

    private val supportedTypes = intArrayOf(4)

    override fun supportedPlatformTypes(): IntArray = supportedTypes

    /**
     * The type and result caller are ignored here, because the handler is built from the activity
     * alone.
     */
    override fun createActivityHandler(
        type: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): LoginActivityBase = GuestLoginHandler(activity)
}
