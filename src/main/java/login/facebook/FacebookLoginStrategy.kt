/*
 * Refreshes a login by turning the current Facebook access token into a server auth token.
 * refreshToken first renews an expired Facebook token through the SDK. loginWithToken then fetches
 * the auth token on the IO dispatcher inside the injected scope and reports back on the main
 * thread. Refresh failures and token errors clear the SDK's current token, so a later refresh
 * starts from no token.
 */
package login.facebook

import auth.login.LoginRefresher
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.toAuthToken
import dispatchers.CoroutineDispatchers
import result.ResultCallback
import result.ShareResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LogUtils
import login.api.AuthApi
import errors.ErrorFactory
import login.remote.LoginErrors
import login.remote.LoginScenario
import login.remote.RemoteErrors
import java.util.concurrent.TimeUnit

/**
 * Delegating CoroutineScope to scope makes launch run in the caller's scope, so cancelling that
 * scope also cancels a pending fetch.
 */
class FacebookLoginStrategy(private val scope: CoroutineScope): LoginRefresher, CoroutineScope by scope {
    override fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        callback: ResultCallback
    ) {
        val fbAccessToken = AccessToken.getCurrentAccessToken()
        // Only an existing, expired token is refreshed. A null token goes straight to
        // loginWithToken, which reports MISSING_TOKEN.
        if (fbAccessToken != null && fbAccessToken.isExpired) {
            AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback {
                override fun OnTokenRefreshed(accessToken: AccessToken?) {
                    LogUtils.debug("facebook token refreshed")
                    // The SDK may deliver a null token here, and loginWithToken reports that as
                    // MISSING_TOKEN too.
                    loginWithToken(accessToken, loginParams, callback)
                }

                override fun OnTokenRefreshFailed(exception: FacebookException?) {
                    LogUtils.debug("facebook token refresh failed:${exception?.message ?: ""}")
                    // With the token cleared, the next refreshToken sees null and fails with
                    // MISSING_TOKEN instead of retrying the refresh.
                    AccessToken.setCurrentAccessToken(null)
                    callback.onResult(ShareResult.Failure<Nothing>(ErrorFactory.create(RemoteErrors.REFRESH_FAILED, null)))
                }
            })
        } else {
            loginWithToken(fbAccessToken, loginParams, callback)
        }
    }

    private fun loginWithToken(
        fbAccessToken: AccessToken?,
        loginParams: LoginParams,
        callback: ResultCallback
    ) {
        val accessToken = fbAccessToken
        if (accessToken == null) {
            callback.onResult(ShareResult.Failure<Nothing>(ErrorFactory.create(RemoteErrors.MISSING_TOKEN, null)))
            return
        }

        // Main.immediate starts the coroutine and delivers callbacks on the main thread, without a
        // redispatch when already there. Only the network call moves to IO.
        launch(Dispatchers.Main.immediate) {
            val result = withContext(CoroutineDispatchers.io()) {
                val scenario = LoginScenario.fromLoginParams(loginParams)
                // forceRefresh is always true here, whereas the provider's requestAuthToken passes
                // its argument through.
                AuthApi.fetchAuthToken(accessToken.token, true, scenario.scenario)
            }

            if (result is ShareResult.Failure) {
                // The server error is wrapped again through ErrorFactory, with no message.
                callback.onResult(ShareResult.Failure<Nothing>(ErrorFactory.create(result.error, null)))
                return@launch
            }

            val token = (result as ShareResult.Success<AuthTokenResponse>).value.toAuthToken(
                3,
                LoginErrors.LOGIN_FAILED,
            )
            if (token is ShareResult.Success) {
                val authtoken = token.value
                // Stamps the current epoch time in whole seconds, truncated: for example, 5,999 ms
                // becomes 5.
                authtoken.lastInspectTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                callback.onResult(ShareResult.Success(authtoken))
            }

            if (token is ShareResult.Failure) {
                val e = token.error
                // Only these two errors drop the Facebook token. Other failures keep it for a
                // later attempt.
                if (e == RemoteErrors.MISSING_TOKEN || e == RemoteErrors.TOKEN_INVALID) {
                    AccessToken.setCurrentAccessToken(null)
                }
                callback.onResult(ShareResult.Failure<Nothing>(ErrorFactory.create(token.error, null)))
            }
        }
    }
}
