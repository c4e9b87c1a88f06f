/*
 * Registers through AutoService a login component for platform type 14 that initializes the Play
 * Games SDK on install and returns a PlayGamesLoginHandler for the given activity.
 */
package com.ixtefen.sdk.android.login.pgs

import login.session.LoginComponent
import auth.login.LoginActivityBase
import app.login.recall.PlayGamesLoginHandler
import core.AppContextHolder
import com.google.android.gms.games.PlayGamesSdk

import android.app.Activity
import android.content.Context

import androidx.activity.result.ActivityResultCaller

import com.google.auto.service.AutoService

@AutoService(LoginComponent::class)
class PlayGamesLoginComponent : LoginComponent() {

    override fun install(context: Context) {
        // Uses the application context from AppContextHolder, not the context passed in.
        PlayGamesSdk.initialize(AppContextHolder.context)
    }

    private val platformTypes = intArrayOf(14)

    override fun supportedPlatformTypes(): IntArray = platformTypes

    /**
     * requestCode and activityResultCaller are not used; each call builds a new handler.
     */
    override fun createActivityHandler(requestCode: Int, activity: Activity, activityResultCaller: ActivityResultCaller): LoginActivityBase? {
        return PlayGamesLoginHandler(activity)
    }
}
