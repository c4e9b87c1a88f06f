/*
 * Logs out by calling the server logout with the current token on the IO dispatcher. When the
 * server call succeeds, or when the caller's flag is true, it revokes third-party authorizations
 * and clears SDK and account state. logout stores the callback and registers a destroy hook before
 * starting this work, and finishLogout reports the result once and releases that hook. If the
 * activity is destroyed first, the callback is dropped so no result reaches it, but sessions are
 * still cleared.
 */
package auth.login

import account.AccountBinder
import android.app.Activity
import auth.logout.LogoutCallback
import com.ixtefen.sdk.android.login.LoginManager2
import dispatchers.CoroutineDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LogUtils
import login.remote.OAuthApi
import login.remote.RemoteErrors
import login.session.AuthorizationRevoker
import result.ShareResult
import app.activity.scopeOf
import app.lifecycle.ActivityCallbacksRegistry

class LogoutManager(
    private val activity: Activity,
    private val accountBinder: AccountBinder
) : CoroutineScope by activity.scopeOf() {

    private var logoutCallback: LogoutCallback? = null
    private var logoutListener: (() -> Unit)? = null

    private fun clearSessions() {
        logoutThirdParty()
        LoginManager2.logout()
        accountBinder.clear()
        accountBinder.reset()
    }

    fun clearAllSessions() {
        clearSessions()
        // Besides clearing sessions, this also resets the SDK login state, which clearSessions
        // alone leaves in place.
        LoginManager2.resetLoginState()
    }

    private fun clearListenerOnDestroy(destroyedActivity: Activity) {
        LogUtils.info("${destroyedActivity::class.simpleName.orEmpty()}:${destroyedActivity.hashCode()} is destroying, clearing logout listener")
        logoutCallback = null
    }

    private fun finishLogout(result: Boolean) {
        // clearing user sessions
        if (result) clearAllSessions()

        // notify the logout callback once
        logoutCallback?.onLogoutResult(result)
        logoutCallback = null

        // release the registration that watches the activity being destroyed
        logoutListener?.invoke()
        logoutListener = null
    }

    fun logoutThirdParty() {
        // Runs in the activity scope and only logs the result, so session clearing does not wait
        // for revocation to finish.
        launch(Dispatchers.Main.immediate) {
            val result = AuthorizationRevoker(activity).unAuthorize()
            LogUtils.info("logging out third-party platforms, result: $result")
        }
    }

    fun logout(logoutCallback: LogoutCallback?, result: Boolean) {
        this.logoutCallback = logoutCallback
        // The registry returns a function that undoes the registration, and finishLogout invokes
        // it.
        this.logoutListener = ActivityCallbacksRegistry.onDestroyed(activity) { clearListenerOnDestroy(it) }

        // logout from SDK asynchronously
        GlobalScope.launch(Dispatchers.Main) {
            // Either a server success or a true flag counts as success; for example, a false flag
            // with a Failure gives false, which leaves sessions intact.
            runCatching { validateAndLogout().let { result || it is ShareResult.Success<*> } }
                .onFailure {
                    LogUtils.error(it)
                    // On an exception, the caller's flag alone decides whether sessions are
                    // cleared.
                    finishLogout(result)
                }
                .onSuccess { logoutSuccess: Boolean ->
                    LogUtils.info("Handling logout result: $logoutSuccess, if listener exists: ${this@LogoutManager.logoutCallback != null}")
                    finishLogout(logoutSuccess)
                }
        }
    }

    private suspend fun validateAndLogout(): ShareResult<Unit> {
        // if login session is alive, else if login manager has cached token
        val token = LoginManager2.getSession()?.token ?: LoginManager2.getAuthToken()
        // A missing, invalid or empty token returns MISSING_TOKEN without any network call, so
        // logout then succeeds only if the caller's flag is true.
        if (token == null || !token.isValid) {
            return ShareResult.Failure(RemoteErrors.MISSING_TOKEN)
        }

        val accessToken = token.accessToken
        if (accessToken.isEmpty()) {
            return ShareResult.Failure(RemoteErrors.MISSING_TOKEN)
        }

        return withContext(CoroutineDispatchers.io()) {
            // logging out with the server to clear the server session
            OAuthApi.logout(accessToken, token.refreshToken.orEmpty()).also {
                LogUtils.info("logging out with server: $it")
            }
        }
    }
}
