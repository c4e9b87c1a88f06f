package com.ixtefen.sdk.android.login.ui

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.google.auto.service.AutoService
import G1.LoginComponent
import Q1.LoginActivityBase
import X1.LoginHandler

/**
 * Registers this class as a LoginComponent service so a ServiceLoader lookup can find it without
 * an explicit reference.
 */
@AutoService(LoginComponent::class)
class UsernamePwdLoginComponent: LoginComponent() {

    override val supportedTypes: IntArray = intArrayOf(
        17
    )

    override fun createLoginFlow(
        type: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginActivityBase? {
        // type and activityResultCaller are not used. supportedTypes alone limits which type
        // reaches here.
        return LoginHandler(activity)
    }

}
