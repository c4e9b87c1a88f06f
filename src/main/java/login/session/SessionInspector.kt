/*
 * Checks a stored login session against the remote token-inspection call and reports the resulting
 * status through the OnLoginListener. inspect is the entry point: it returns early when the last
 * inspection is recent enough, and otherwise either starts a refresh or inspects directly. The
 * trailing lambda given to refreshToken is its error callback, so after a near-expiry refresh
 * attempt, inspection runs only if that refresh fails. A successful refresh goes through
 * onRefreshResult, which saves the new token, installs it on the session and reports
 * TOKEN_AVAILABLE.
 */
package login.session

import app.activity.scopeOf
import logging.LogUtils
import listener.OnLoginListener
import auth.login.LoginProviderLocator
import auth.login.TokenRefresher
import android.app.Activity
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import errors.ErrorCodes
import errors.ErrorReason
import core.AppContextHolder
import result.ShareResult
import login.remote.ErrorMapper
import login.remote.OAuthApi
import login.remote.RemoteErrors
import store.TokenSource
import dispatchers.CoroutineDispatchers
import errors.ErrorFactory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutines started with launch run in the scope returned by activity.scopeOf(), not in a scope
 * owned by this class.
 */
internal class SessionInspector(
    activity: Activity,
    private val onInvalidSession: (session: LoginSession) -> Unit
) : CoroutineScope by activity.scopeOf() {

    /**
     * Created lazily, on the first refresh of a session whose matchToken(3) is true.
     */
    private val activityRefresher by lazy { LoginProviderLocator.findHandler(activity, 3) }

    private val sessionRefresher by lazy { TokenRefresher(this) }

    fun inspect(session: LoginSession, loginParams: LoginParams, listener: OnLoginListener) {
        // A session with no token returns without notifying the listener at all.
        val token = session.token ?: return
        val currentTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        val diffToLastInspectTimeInSeconds = currentTimeInSeconds - token.lastInspectTimeInSeconds
        val inspectInSeconds = TimeUnit.MILLISECONDS.toSeconds(AppContextHolder.config.inspectTokenInterval)
        // Example: an interval of 3,600,000 ms gives 3600 s, so a token inspected 1000 s ago skips
        // the network call. An age exactly equal to the interval also counts as recent.
        if (diffToLastInspectTimeInSeconds <= inspectInSeconds) {
            LogUtils.debug("no need for another inspection - last ${TimeUnit.SECONDS.toMinutes(diffToLastInspectTimeInSeconds)} minutes ago")
            listener.onSessionStatusChanged(session.status)
            return
        }

        val diffToExpireTime = token.expiryTimeInSeconds - currentTimeInSeconds
        val refreshInSeconds = TimeUnit.MILLISECONDS.toSeconds(AppContextHolder.config.refreshTokenInterval)
        // Example: a token that expires in 600 s, with a 86,400,000 ms (86400 s) refresh interval,
        // is refreshed.
        val shouldRefresh = diffToExpireTime < 0 || diffToExpireTime < refreshInSeconds
        if (shouldRefresh) {
            // This lambda is refreshToken's onError, so the inspection runs only when the refresh
            // fails or no refresher matches.
            refreshToken(session, loginParams, listener) {
                launchInspection(session, loginParams, listener)
            }
        }else{
            LogUtils.debug("${TimeUnit.SECONDS.toHours(diffToExpireTime)} hours until the token expires")
            launchInspection(session, loginParams, listener)
        }
    }

    private fun launchInspection(session: LoginSession, loginParams: LoginParams, listener: OnLoginListener) {
        val token = session.token ?: return
        // Main.immediate runs listener callbacks on the main thread, and runs them without
        // re-dispatching when the caller is already there. Only inspectToken is moved to the IO
        // dispatcher.
        launch(Dispatchers.Main.immediate) {
            when (val result = withContext(CoroutineDispatchers.io()) { OAuthApi.inspectToken(token.accessToken) }) {
                is ShareResult.Failure -> listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, result.error)
                is ShareResult.Success -> {
                    val response = result.value
                    val error = response.error
                    if (!error.isNullOrEmpty()) {
                        onInspectError(error, session, loginParams, listener)
                        return@launch
                    }

                    if (response.platform == 0 || response.openId.isEmpty()) {
                        listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, ErrorFactory.create(ErrorCodes.UNKNOWN_ERROR, "platform ${response.platform} openId ${response.openId}"))
                        return@launch
                    }

                    // verify the data
                    val newOpenId = response.openId
                    val oldOpenId = token.openId.orEmpty()
                    if (oldOpenId != newOpenId) {
                        listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, ErrorFactory.create(ErrorCodes.UNKNOWN_ERROR, "open ID does not match when inspect token"))
                    } else {
                        // Mutates the token object held by the session, so the session sees the
                        // new expiry before the save on the next line.
                        token.expiryTimeInSeconds = response.expiryTimeInSeconds
                        token.lastInspectTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                        TokenSource.from(loginParams).save(token)
                        listener.onSessionStatusChanged(LoginSessionStatus.TOKEN_AVAILABLE)
                    }

                    LogUtils.info("verify the open id $oldOpenId $newOpenId")
                }
            }
        }
    }

    private fun onInspectError(errorCode: String, session: LoginSession, params: LoginParams, listener: OnLoginListener) {
        LogUtils.warn("inspection error $errorCode")
        // The mapped reason is computed before the branch because both branches can report it.
        val reason = ErrorMapper.fromMessage(errorCode) ?: RemoteErrors.UNKNOWN
        when (errorCode) {
            "invalid_grant", "error_token", "error_token_session" -> {
                // Refresh failure first notifies onInvalidSession, then the listener. Refresh
                // success is reported by onRefreshResult instead.
                refreshToken(session, params, listener) { error ->
                    onInvalidSession.invoke(session)
                    // When no refresher matched the session, the mapped inspection error is
                    // reported instead of NO_REFRESH_TOKEN.
                    val finalError = if (error.code == RemoteErrors.NO_REFRESH_TOKEN.code) reason else error
                    listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, finalError)
                }
            }

            else -> {
                listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, reason)
            }
        }
    }

    private fun refreshToken(session: LoginSession, params: LoginParams, listener: OnLoginListener, onError: (error: ErrorReason) -> Unit) {
        LogUtils.debug("refresh token")
        // Checked in order, so a session matching 3 uses activityRefresher even if it also matches
        // 1, 4 or 21.
        val refresher = if (session.matchToken(3)) {
            activityRefresher
        } else if (session.matchToken(1) || session.matchToken(4) || session.matchToken(21)) {
            sessionRefresher
        } else {
            null
        }

        if (refresher != null) {
            refresher.refreshToken(session, params, callback = { result ->
                onRefreshResult(params, session, listener, onError, result)
            })
        } else {
            // With no refresher, onError runs synchronously on the caller's thread.
            onError.invoke(RemoteErrors.NO_REFRESH_TOKEN)
        }
    }

    private fun onRefreshResult(
        params: LoginParams,
        session: LoginSession,
        listener: OnLoginListener,
        onError: (error: ErrorReason) -> Unit,
        result: ShareResult<*>
    ) {
        if (result is ShareResult.Success) {
            // Assumes a Success from either refresher carries an AuthToken. Any other value throws
            // ClassCastException.
            val token = result.value as AuthToken
            val status = LoginSessionStatus.TOKEN_AVAILABLE
            TokenSource.from(params).save(token)
            session.token = token
            session.status = status
            listener.onSessionStatusChanged(status)
        } else {
            // Any non-Success result is assumed to be a Failure.
            onError.invoke((result as ShareResult.Failure).error)
        }
    }
}
