/*
 * Signs the player into Play Games and obtains a server auth code, reporting every failure through
 * the inherited nullable callback. The steps are chained through Task completion listeners, so
 * each one starts only after the previous task finishes. Missing configuration, whether the app id
 * or the client id, ends the chain with INVALID_CONFIG. Sign-in and token failures carry
 * PgsErrorCodes. On success the code goes to the base class's showMessage, and requestAuthToken
 * exchanges a token through PlayGamesAuthApi.
 */
package app.login.recall

import android.app.Activity
import api.PlayGamesAuthApi
import auth.login.ErrorLoginActivity
import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.games.GamesSignInClient
import com.google.android.gms.games.PlayGames
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import config.AppIdProvider
import errors.ErrorCodes
import errors.ErrorFactory
import logging.LogUtils
import login.remote.LoginScenario
import login.remote.PgsErrorCodes
import result.ShareResult
import support.LoginChecker

/**
 * Flow: check login status, try signInClient.isAuthenticated(), fall back to requestSignIn() if that is not ok,
 * then request a server token with the configured client id.
 */
class PlayGamesLoginHandler(activity: Activity) : ErrorLoginActivity(
    activity
) {
    /**
     * Built on first access, so no sign-in client exists until login reaches the authentication
     * check.
     */
    private val signInClientLazy = lazy { PlayGames.getGamesSignInClient(activity) }
    private val signInClient: GamesSignInClient
        get() {
            return signInClientLazy.value
        }

    override val loginType: Int = 14

    /**
     * Always returns true, with no check of the device or configuration.
     */
    suspend fun isSupported(): Boolean {
        return true
    }

    override fun login(loginParams: LoginParams) {
        when (val loginStatus = LoginChecker.check()) {
            is ShareResult.Failure -> {
                // The checker's failure goes out unchanged; with no callback set, the result is
                // dropped.
                callback?.onResult(loginStatus)
            }
            else -> {
                // Continue
                if (AppIdProvider.hasPlayGamesAppId()) {
                    // An authenticated player goes straight to the token request; any other
                    // outcome leads to interactive sign-in.
                    signInClient.isAuthenticated()
                        .addOnCompleteListener { task ->
                            val authIsOk = task.isSuccessful && (task.result as AuthenticationResult).isAuthenticated
                            if (authIsOk) {
                                requestServerToken()
                            } else {
                                requestSignIn()
                            }
                        }
                } else {
                    LogUtils.error("Google Play Games app id is invalid")
                    callback?.onResult(
                        ShareResult.Failure<Unit>(
                            ErrorFactory.create(ErrorCodes.INVALID_CONFIG, "Google Play Games app id is invalid")
                        )
                    )
                }
            }
        }
    }

    private fun requestSignIn() {
        LogUtils.debug("Request Play Games login")
        signInClient.signIn()
            .addOnCompleteListener { task ->
                val signedInOk = task.isSuccessful && (task.result as AuthenticationResult).isAuthenticated
                if (signedInOk) {
                    requestServerToken()
                } else {
                    // The message comes from the task's exception and is null if the task holds no
                    // exception.
                    callback?.onResult(
                        ShareResult.Failure<Unit>(
                            ErrorFactory.create(
                                PgsErrorCodes.SIGN_IN_FAILED,
                                task.exception?.localizedMessage
                            )
                        )
                    )
                }
            }
    }

    private fun requestServerToken() {
        val googlePlayGamesClientId = AppIdProvider.getPlayGamesClientId()
        // An empty client id ends the flow with INVALID_CONFIG before any server-side access
        // request is made.
        if (googlePlayGamesClientId.length == 0) {
            LogUtils.error("Google Play Games Client Id is invalid")
            callback?.onResult(
                ShareResult.Failure<Unit>(
                    ErrorFactory.create(ErrorCodes.INVALID_CONFIG, "Google Play Games Client Id is invalid")
                )
            )
        } else {
            LogUtils.debug("Request Play Games OAuth token")
            signInClient.requestServerSideAccess(googlePlayGamesClientId, false)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val tokenString = task.result as String
                        LogUtils.debug("Got google play games token")
                        // The code is handed to the base class's showMessage rather than to the
                        // callback.
                        showMessage(tokenString)
                    } else {
                        callback?.onResult(
                            ShareResult.Failure<Unit>(
                                ErrorFactory.create(
                                    PgsErrorCodes.TOKEN_REQUEST_FAILED,
                                    task.exception?.localizedMessage
                                )
                            )
                        )
                    }
                }
        }
    }

    override suspend fun requestAuthToken(
        loginResult: ErrorLoginActivity.ErrorResult,
        isInitLoginRequest: Boolean,
        loginScenario: LoginScenario
    ): ShareResult<AuthTokenResponse> {
        // The ErrorResult's message holds the token.
        val token = loginResult.message
        // Sends the token, the init flag and the scenario's value to PlayGamesAuthApi, returning
        // its result unchanged.
        return PlayGamesAuthApi.login(token, isInitLoginRequest, loginScenario.scenario)
    }
}
