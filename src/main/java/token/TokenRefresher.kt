/*
 * Reads the token from LoginManager2 and runs auth.login.TokenRefresher with a session and params
 * built from that token. On success the new token is written back through LoginManager2; failures
 * are only logged.
 */
package token

import com.ixtefen.sdk.android.login.LoginManager2
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import core.AppContextHolder
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import logging.LogUtils
import result.ShareResult
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

/**
 * Renews the stored last-login token when it has expired or expires within the refresh threshold,
 * so that a restored login finds a valid token. A failed refresh leaves the stored token as it was.
 */
object TokenRefresher {

    suspend fun refresh() {
        val token = LoginManager2.getAuthToken() ?: return
        // Both times are in seconds. For example, an interval of 600000 ms gives a threshold of
        // 600 s, so a valid token expiring in 300 s is refreshed.
        val now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        val threshold = TimeUnit.MILLISECONDS.toSeconds(AppContextHolder.config.refreshTokenInterval)
        // An invalid token is always refreshed, whatever its expiry.
        if (token.isValid && token.expiryTimeInSeconds - now >= threshold) return

        // coroutineScope supplies the scope handed to the refresher and does not return until
        // every coroutine launched in it has finished.
        val result = coroutineScope {
            suspendCancellableCoroutine<ShareResult<*>> { continuation ->
                auth.login.TokenRefresher(this).refreshToken(LoginSession(token), LoginParams(token.loginPlatform)) {
                    // The isActive check drops a result that arrives after cancellation.
                    if (continuation.isActive) continuation.resume(it)
                }
            }
        }
        // A Success is assumed to carry an AuthToken; the cast throws otherwise.
        when (result) {
            is ShareResult.Success -> LoginManager2.saveAuthToken(result.value as AuthToken)
            is ShareResult.Failure -> LogUtils.warn("token refresh failed: ${result.error.message}")
        }
    }
}
