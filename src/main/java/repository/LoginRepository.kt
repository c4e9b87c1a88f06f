/*
 * Bind and swap logins run through the injected login function and read their token from the
 * TokenSource of the scenario in the params. The binding lookup, the logout in unbind and the
 * exchange in refresh go through BindApi and OAuthApi. Launches share the jobs parent, so reset
 * cancels only them.
 */
package repository

import account.AccountBinder
import bind.BindingInfoCallback
import com.ixtefen.sdk.android.bind.api.ExchangeGuestTokenRequestParam
import com.ixtefen.sdk.android.login.LoginManager
import com.ixtefen.sdk.android.login.LoginManager2
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginBindParams
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.toAuthToken
import errors.ErrorReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listener.OnLoginListener
import login.remote.ErrorMapper
import login.remote.LoginErrors
import login.remote.LoginScenario
import login.remote.OAuthApi
import login.remote.RemoteErrors
import result.ResultCallback
import result.ShareResult
import store.TokenSource
import java.util.concurrent.TimeUnit

/**
 * Account binding for a [LoginManager]: bind and swap logins (run through [login], with the
 * scenario in the params), the binding info of the logged-in account, and the token exchange that
 * turns a guest into the account it was swapped to.
 */
class LoginRepository(
    private val loginManager: LoginManager,
    private val login: (LoginParams, OnLoginListener) -> Unit,
) : AccountBinder {

    /**
     * This is the parent of every launch here; cancelChildren stops the children while this job
     * stays active, so later launches still run.
     */
    private val jobs = Job()

    /** Reports the accounts bound to the logged-in user and the platforms still free to bind. */
    fun addAccountListener(listener: BindingInfoCallback) {
        // Without a last login token, the listener fails at once with NO_LOGIN_RECORD and nothing
        // is launched.
        val token = LoginManager.getLastLoginToken()
            ?: return listener.onFailure(LoginErrors.NO_LOGIN_RECORD)
        // Starts on the main thread without a dispatch when already there; only the request moves
        // to IO, so the listener is called on main.
        loginManager.launch(jobs + Dispatchers.Main.immediate) {
            when (val result = withContext(Dispatchers.IO) { BindApi.fetchBindingInfo(token.accessToken) }) {
                is ShareResult.Success -> {
                    val info = result.value
                    // A success may still carry an error string: "invalid_grant" maps to
                    // TOKEN_INVALID, and an unknown string maps to UNKNOWN.
                    if (info.error.isNullOrEmpty()) listener.onSuccess(info.boundedAccounts, info.availablePlatforms)
                    else listener.onFailure(ErrorMapper.fromMessage(info.error) ?: RemoteErrors.UNKNOWN)
                }
                is ShareResult.Failure -> listener.onFailure(result.error)
            }
        }
    }

    /** Logs in to the platform of [params] for its scenario; the callback gets that login's token. */
    fun bind(params: LoginBindParams, callback: ResultCallback) {
        login(params, object : OnLoginListener {
            override fun onSessionStatusChanged(status: LoginSessionStatus, reason: ErrorReason?) {
                when (status) {
                    // The token is read from the TokenSource of these params; if there is none,
                    // the result is MISSING_TOKEN.
                    LoginSessionStatus.TOKEN_AVAILABLE -> callback.onResult(
                        TokenSource.from(params).token?.let { ShareResult.Success(it) }
                            ?: ShareResult.Failure<AuthToken>(LoginErrors.MISSING_TOKEN)
                    )
                    // Every closing status fails, with the reported reason or with LOGIN_FAILED
                    // when none came.
                    LoginSessionStatus.CLOSED, LoginSessionStatus.CLOSED_WITH_ERROR,
                    LoginSessionStatus.INSPECTION_WITH_ERROR ->
                        callback.onResult(ShareResult.Failure<AuthToken>(reason ?: LoginErrors.LOGIN_FAILED))
                    LoginSessionStatus.CREATED, LoginSessionStatus.OPENING -> Unit
                }
            }
        })
    }

    /** Ends the platform login made for an app-platform bind, on the server and here. */
    fun unbind() {
        // Platform type 0 serves only to reach the APP_PLATFORM_BIND source; with no token there,
        // nothing happens.
        val source = TokenSource.from(LoginBindParams(0, LoginScenario.APP_PLATFORM_BIND))
        val token = source.token ?: return
        // The local token is dropped before the request, so it is gone even if the logout fails; a
        // missing refresh token is sent as "".
        source.token = null
        loginManager.launch(jobs + Dispatchers.IO) {
            OAuthApi.logout(token.accessToken, token.refreshToken.orEmpty())
        }
    }

    /**
     * Exchanges the logged-in guest's token for the token of the account the guest was swapped to,
     * which becomes the stored token of the current session.
     */
    suspend fun refresh(): ShareResult<AuthToken> {
        // Fails with NO_LOGIN_RECORD when there is no current token; a missing openId is sent as
        // "".
        val token = LoginManager2.getAuthToken() ?: return ShareResult.Failure(LoginErrors.NO_LOGIN_RECORD)
        val param = ExchangeGuestTokenRequestParam(token.openId.orEmpty(), token.accessToken)
        // Only the request runs on IO; a success is converted by toAuthToken with the response's
        // platform and LOGIN_FAILED.
        val result = when (val response = withContext(Dispatchers.IO) { BindApi.exchangeGuestToken(param) }) {
            is ShareResult.Success -> response.value.toAuthToken(response.value.platform, LoginErrors.LOGIN_FAILED)
            is ShareResult.Failure -> ShareResult.Failure(response.error)
        }
        if (result is ShareResult.Success) {
            val newToken = result.value
            // Stamps truncated whole seconds, so 5500 ms gives 5.
            newToken.lastInspectTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            LoginManager2.saveAuthToken(newToken)
            // The token is saved first, then set on the live session if there is one; a failure
            // leaves both unchanged.
            LoginManager2.getSession()?.token = newToken
        }
        return result
    }

    /** Drops the tokens of bind and swap logins. */
    override fun clear() {
        // Every scenario's source is reached with platform type 0 and has its token set to null.
        LoginScenario.values().forEach { TokenSource.from(LoginBindParams(0, it)).token = null }
    }

    /** Stops the binding requests still running. */
    override fun reset() {
        jobs.cancelChildren()
    }
}
