/*
 * Holds the single process-wide login session and sends login requests on to the token store,
 * helpers and remote calls. setSession, getSession and logout all share one volatile session
 * field. logout invalidates the session, clears the field, saves a null auth token and runs the
 * logout helper. requestPlatformList fetches platforms off the main thread, keeps those that some
 * loaded LoginComponent accepts, and reports a failure when none remain.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginSession
import app.activity.scopeOf
import logging.LogUtils
import login.session.LoginComponent
import login.remote.OAuthApi
import provider.AccessTokenProvider
import provider.LogoutHelper
import store.AuthTokenStore
import dispatchers.CoroutineDispatchers
import errors.ErrorFactory
import login.remote.LoginErrors
import result.ResultCallback
import result.ShareResult
import plugin.PluginLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import monitor.LoginTracker

/**
 * Helper class to store all static objects and functions
 */
object LoginManager2 {
    /**
     * Volatile, so a write on one thread is seen by reads on any other; logout can also run from
     * inside response parsing through TokenErrorTypeAdapter.
     */
    @Volatile
    private var currentSession: LoginSession? = null

    fun setSession(session: LoginSession?) {
        currentSession = session
    }

    fun getSession(): LoginSession? {
        return currentSession
    }

    fun logout() {
        currentSession?.invalid()
        currentSession = null
        saveAuthToken(null)
        LogoutHelper().clear()
    }

    fun requestPlatformList(activity: Activity, callback: ResultCallback) {
        // The coroutine starts on Main.immediate, so the callback below runs on the main thread,
        // while the fetch itself moves to the IO dispatcher.
        activity.scopeOf().launch(Dispatchers.Main.immediate) {
            val result = withContext(CoroutineDispatchers.io()) { OAuthApi.fetchLoginPlatforms() }
            val latestResult = when (result) {
                is ShareResult.Success -> {
                    val platformList = result.data
                    LogUtils.debug("fetched platform list $platformList")

                    // keep only the platforms that an installed login component can handle
                    val loginComponents = PluginLoader.loadPlugins(LoginComponent::class)
                    // Kotlin's any stops at the first component that accepts a platform. For
                    // example, a fetched list of 3, 5 and 8, with components that accept 3 and 8,
                    // becomes 3 and 8. FacebookLoginComponent sets up the Facebook SDK when it
                    // accepts a platform, so this filtering can change SDK state.
                    val availableList = platformList.filter { platform ->
                        loginComponents.any { it.supportsPlatform(platform) }
                    }

                    ShareResult.Success(availableList)
                }

                is ShareResult.Failure -> result
            }.let { secondResult ->
                when (secondResult) {
                    is ShareResult.Success -> {
                        val platformList = secondResult.data
                        LogUtils.debug("filtered platform list $platformList")
                        // An empty filtered list becomes a Failure with EMPTY_PLATFORM_LIST,
                        // whether the server sent no platforms or no component matched; a Failure
                        // from the fetch passes through unchanged.
                        if (platformList.isEmpty()) {
                            ShareResult.Failure(ErrorFactory.create(LoginErrors.EMPTY_PLATFORM_LIST, "platform list is empty"))
                        } else ShareResult.Success(platformList)
                    }

                    is ShareResult.Failure -> secondResult
                }
            }

            callback.onResult(latestResult)
        }
    }

    fun getAccessToken(): String? {
        // an access token is only handed out in login status 4
        return when (LoginManager.getLoginPlatform()) {
            // A new AccessTokenProvider is asked for its token only when getLoginPlatform returns
            // 4; any other value gives null.
            4 -> AccessTokenProvider().getAccessToken()
            else -> null
        }
    }

    fun getAuthToken(): AuthToken? {
        return AuthTokenStore.getInstance().getToken()
    }

    fun saveAuthToken(token: AuthToken?) {
        AuthTokenStore.getInstance().saveToken(token)
    }

    fun resetLoginState() {
        LoginTracker.track(2)
    }
}
