package app.login.recall

import android.app.Activity
import api.PlayGamesAuthApi
import auth.login.ErrorLoginActivity
import auth.LoginHandler
import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.games.GamesSignInClient
import com.google.android.gms.games.PlayGames
import com.ixtefen.sdk.android.login.model.LoginParams
import config.AppIdProvider
import errors.ErrorCodes
import gms.LoginStatus
import log.LogUtils
import login.remote.LoginScenario
import login.RemoteError
import result.Result
import util.ErrorFactory

/**
 * Flow: check login status, try signInClient.isAuthenticated(), fall back to requestSignIn() if that is not ok,
 * then request a server token with the configured client id.
 */
class PlayGamesLoginHandler(activity: Activity) : ErrorLoginActivity(
    activity
) {
    /**
     * Resolved on first access, not when the handler is constructed.
     */
    private val signInClientLazy = lazy { PlayGames.getGamesSignInClient(activity) }
    private val signInClient: GamesSignInClient
        get() {
            return signInClientLazy.value
        }

    override val requestType: Int = 14

    override suspend fun isSupported(): Boolean {
        // Always true; a missing app id or client id is reported later, during login.
        return true
    }

    override fun login(loginParams: LoginParams) {
        // A failed status check ends the attempt with that same failure before any client call.
        when (val loginStatus = LoginStatus.check()) {
            is Result.Failure -> {
                callback?.onResult(loginStatus)
            }
            else -> {
                // Continue
                if (AppIdProvider.hasPlayGamesAppId()) {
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
                    LogUtils.e("Google Play Games app id is invalid")
                    callback?.onResult(
                        Result.Failure(
                            ErrorFactory.withMessage(ErrorCodes.INVALID_CONFIG, "Google Play Games app id is invalid")
                        )
                    )
                }
            }
        }
    }

    private fun requestSignIn() {
        LogUtils.d("Request Play Games login")
        signInClient.signIn()
            .addOnCompleteListener { task ->
                val signedInOk = task.isSuccessful && (task.result as AuthenticationResult).isAuthenticated
                if (signedInOk) {
                    requestServerToken()
                } else {
                    callback?.onResult(
                        Result.Failure(
                            ErrorFactory.withMessage(
                                RemoteError.SIGN_IN_FAILED,
                                task.exception?.localizedMessage
                            )
                        )
                    )
                }
            }
    }

    private fun requestServerToken() {
        val googlePlayGamesClientId = AppIdProvider.getPlayGamesClientId()
        // An empty client id fails with INVALID_CONFIG and no token request is made.
        if (googlePlayGamesClientId.length == 0) {
            LogUtils.e("Google Play Games Client Id is invalid")
            callback?.onResult(
                Result.Failure(
                    ErrorFactory.withMessage(ErrorCodes.INVALID_CONFIG, "Google Play Games Client Id is invalid")
                )
            )
        } else {
            LogUtils.d("Request Play Games OAuth token")
            signInClient.requestServerSideAccess(googlePlayGamesClientId, false)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val tokenString = task.result as String
                        LogUtils.d("Got google play games token")
                        onTokenReceived(tokenString)
                    } else {
                        // A failed token request reports TOKEN_REQUEST_FAILED, even though sign-in
                        // itself succeeded.
                        callback?.onResult(
                            Result.Failure(
                                ErrorFactory.withMessage(
                                    RemoteError.TOKEN_REQUEST_FAILED,
                                    task.exception?.localizedMessage
                                )
                            )
                        )
                    }
                }
        }
    }

    override suspend fun performLogin(
        loginResult: LoginHandler.LoginResult,
        isInitLoginRequest: Boolean,
        loginScenario: LoginScenario
    ): Any {
        // Expects an ErrorResult whose message holds the token; any other result type fails this
        // cast.
        val token = (loginResult as ErrorLoginActivity.ErrorResult).message
        return PlayGamesAuthApi.login(token, isInitLoginRequest, loginScenario.scenario)
    }
}
