/*
 * Plugs username and password login into the login component system: it declares one supported
 * platform type and returns a LoginHandler for the current activity as its handler.
 */
package com.ixtefen.sdk.android.login.ui

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.google.auto.service.AutoService
import login.session.LoginComponent
import auth.login.LoginActivityBase
import brinefen.LoginHandler

/**
 * AutoService writes a service entry for LoginComponent, so a ServiceLoader lookup can find this
 * class without a direct reference.
 */
@AutoService(LoginComponent::class)
class UsernamePwdLoginComponent: LoginComponent() {

    override fun supportedPlatformTypes(): IntArray = intArrayOf(
        17
    )

    override fun createActivityHandler(
        type: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginActivityBase? {
        // type and activityResultCaller are not used. supportedPlatformTypes alone limits which type
        // reaches here.
        return LoginHandler(activity)
    }

}
