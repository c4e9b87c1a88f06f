/*
 * Refreshes a session's token. It first checks that a refresh token exists and has not expired,
 * then calls the refresh endpoint on the IO dispatcher within the supplied scope. It reports
 * either the converted AuthToken or an error built around REFRESH_FAILED through the callback.
 * Early validation failures are reported synchronously on the caller's thread, while later results
 * are delivered on the main dispatcher.
 */
package auth.login

import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.toAuthToken
import dispatchers.CoroutineDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import login.remote.OAuthApi
import login.remote.RemoteErrors
import result.ResultCallback
import result.ShareResult
import java.util.concurrent.TimeUnit
import errors.ErrorFactory

class TokenRefresher(private val coroutineScope: CoroutineScope) : LoginRefresher, CoroutineScope by coroutineScope {

    override fun refreshToken(session: LoginSession, loginParams: LoginParams, callback: ResultCallback) {
        val token = session.token
            ?: return callback.onResult(
                ShareResult.Failure<AuthToken>(ErrorFactory.create(RemoteErrors.REFRESH_FAILED, null))
            )
        val refreshToken = token.refreshToken
        if (refreshToken.isNullOrEmpty() || token.isRefreshTokenExpired) {
            return callback.onResult(
                ShareResult.Failure<AuthToken>(
                    ErrorFactory.create(
                        ErrorFactory.create(RemoteErrors.REFRESH_FAILED, "Refresh token is empty or expired"),
                        null
                    )
                )
            )
        }

        // The coroutine is launched in the injected scope, so cancelling that scope abandons the
        // refresh and the callback is never called.
        launch(Dispatchers.Main.immediate) {
            val result = withContext(CoroutineDispatchers.io()) { OAuthApi.refreshToken(refreshToken) }
            // Any endpoint failure is replaced by a plain REFRESH_FAILED, and its original error
            // is discarded.
            if (result is ShareResult.Failure) {
                return@launch callback.onResult(
                    ShareResult.Failure<AuthToken>(ErrorFactory.create(RemoteErrors.REFRESH_FAILED, null))
                )
            }
            // The cast requires the success payload to be an AuthTokenResponse, which is then
            // converted using the platform type with REFRESH_FAILED as its error code.
            val authTokenResult = ((result as ShareResult.Success).data as AuthTokenResponse)
                .toAuthToken(loginParams.platformType, RemoteErrors.REFRESH_FAILED)
            if (authTokenResult is ShareResult.Success) {
                // update inspect time for new tokens
                val newToken = authTokenResult.data as AuthToken
                // The current time is stored in whole seconds; for example, 12,345 ms becomes 12.
                newToken.lastInspectTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                callback.onResult(ShareResult.Success(newToken))
            }
            if (authTokenResult is ShareResult.Failure) {
                // Unlike the endpoint failure, the conversion error is passed on to ErrorFactory
                // instead of being replaced.
                callback.onResult(ShareResult.Failure<AuthToken>(ErrorFactory.create(authTokenResult.error, null)))
            }
        }
    }
}
