package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.login.model.GuestAccount
import com.ixtefen.sdk.android.login.model.LoginBindParams
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.LoginSessionStatus.CLOSED
import com.ixtefen.sdk.android.login.model.LoginSessionStatus.CLOSED_WITH_ERROR
import com.ixtefen.sdk.android.login.model.LoginSessionStatus.CREATED
import com.ixtefen.sdk.android.login.model.LoginSessionStatus.INSPECTION_WITH_ERROR
import com.ixtefen.sdk.android.login.model.LoginSessionStatus.OPENING
import com.ixtefen.sdk.android.login.model.LoginSessionStatus.TOKEN_AVAILABLE
import com.ixtefen.sdk.android.login.model.LoginToken
import logging.LogUtils
import errors.ErrorCodes
import errors.ErrorReason
import errors.ErrorFactory
import guest.GuestHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.activity.scopeOf
import listener.OnLoginListener
import auth.logout.LogoutCallback
import auth.login.LogoutManager
import monitor.LoginTracker
import monitor.NetworkState
import bind.BindingInfoCallback
import login.remote.LoginErrors
import login.remote.LoginScenario
import repository.LoginRepository
import result.ResultCallback
import result.ShareResult
import session.OauthHelper
import login.session.SessionInspector
import session.SessionProvider
import store.TokenSource
import token.TokenRefresher

/**
 * Main interface for Login SDK providing functionalities of login and user login session management.
 *
 * @param activity Activity is required to perform UI operations for login/logout.
 */
class LoginManager(private val activity: Activity) : CoroutineScope by activity.scopeOf() {

    /**
     * The repository gets doLogin as its login callback, so logins it starts pass through the same
     * network check and session handling.
     */
    private val loginRepository: LoginRepository by lazy {
        LoginRepository(this@LoginManager) { loginParams, resultListener ->
            doLogin(loginParams, resultListener)
        }
    }

    private val guestHelper: GuestHelper by lazy { GuestHelper(activity) }
    private val oauthHelper: OauthHelper by lazy { OauthHelper(activity) }
    /**
     * An invalid session found during inspection clears every stored session before this one is
     * marked invalid.
     */
    private val loginHandler: SessionInspector by lazy {
        SessionInspector(activity) { invalidSession(it) }
    }

    private val sessionStore: LogoutManager by lazy {
        LogoutManager(activity, loginRepository)
    }

    /**
     * A cached token is reused only if it belongs to the requested platform and is still valid;
     * otherwise the session starts with no token.
     */
    private fun createSession(tokenSource: TokenSource, loginParams: LoginParams): LoginSession {
        val nullSafeToken = tokenSource.token
            ?.takeIf { it.loginPlatform == loginParams.platformType && it.isValid }
        return LoginSession(nullSafeToken)
    }

    private fun invalidSession(session: LoginSession) {
        sessionStore.clearAllSessions()
        session.invalid()
    }

    /**
     * Without a network, the listener gets CLOSED_WITH_ERROR and the method returns before any
     * session is created or saved.
     */
    private fun doLogin(loginParams: LoginParams, listener: OnLoginListener) {
        if (!NetworkState.isConnected()) {
            val error = ErrorCodes.NETWORK_ERROR
            listener.onSessionStatusChanged(CLOSED_WITH_ERROR, error)
            return
        }

        val tokenSource = TokenSource.from(loginParams)
        val isScenarioCarrier = loginParams is LoginScenarioCarrier
        val isAccountSwapScenario = loginParams is LoginScenarioCarrier &&
            loginParams.loginScenario == LoginScenario.ACCOUNT_SWAP
        // An account swap drops the cached token, so the old account's token is never reused and a
        // fresh login is opened.
        if (isAccountSwapScenario) {
            tokenSource.token = null
        }
        val session = createSession(tokenSource, loginParams)
        // Bind and swap logins are not saved as the current session, so isLoggedIn reflects only
        // ordinary logins.
        if (!isScenarioCarrier) {
            LoginManager2.setSession(session)
        }

        // A session that already holds a token is inspected; any other status goes through
        // openSession.
        when (session.status) {
            TOKEN_AVAILABLE -> loginHandler.inspect(session, loginParams, listener)
            else -> openSession(session, loginParams, listener)
        }
    }

    private fun openSession(
        session: LoginSession,
        params: LoginParams,
        listener: OnLoginListener,
    ) {
        // CREATED is reported as OPENING. Any other status is passed on unchanged, and because the
        // OAuth flow runs only for OPENING, nothing further happens.
        val status = if (session.status == CREATED) OPENING else session.status
        listener.onSessionStatusChanged(status)

        // Each status is written into the session before it is forwarded. On SESSION_INVALID the
        // stored sessions are cleared before the caller hears of it.
        val sessionListener = object : OnLoginListener {
            override fun onSessionStatusChanged(
                status: LoginSessionStatus,
                reason: ErrorReason?,
            ) {
                session.status = status
                if (reason == LoginErrors.SESSION_INVALID) invalidSession(session)
                listener.onSessionStatusChanged(status, reason)
            }
        }

        if (status == OPENING) {
            oauthHelper.open(session, params, sessionListener)
        }
    }

    /**
     * Add AccountListener to SDK account data store.
     *
     * @param listener AccountListener.
     */
    fun addListener(listener: BindingInfoCallback) {
        loginRepository.addAccountListener(listener)
    }

    /**
     * Bind the account to an app platform.
     *
     * @param platform int type of the login platform.
     * @param resultCallback ResultCallback.
     */
    fun bindAccount(platform: Int, resultCallback: ResultCallback) {
        loginRepository.bind(
            LoginBindParams(
                platformType = platform,
                loginScenario = LoginScenario.APP_PLATFORM_BIND,
            ),
            resultCallback,
        )
    }

    /**
     * Swap guest account.
     *
     * @param platform int type of the login platform.
     * @param resultCallback ResultCallback.
     */
    fun swapGuest(platform: Int, resultCallback: ResultCallback) {
        loginRepository.bind(
            LoginBindParams(
                platformType = platform,
                loginScenario = LoginScenario.GUEST_SWAP,
            ),
            resultCallback,
        )
    }

    /**
     * Unlink account for binding to app platform.
     */
    fun unbindAccount() {
        loginRepository.unbind()
    }

    /**
     * Check if a guest account is available.
     *
     * @return boolean value.
     */
    fun isGuestAvailable(): Boolean = guestHelper.hasGuestKey()

    /**
     * Remove the stored guest account from this device.
     */
    fun deleteGuest() = guestHelper.deleteGuest()

    /**
     * Get the guest key.
     *
     * @return String value.
     */
    fun getGuestKey(): String = guestHelper.getGuestKey()

    /**
     * Get the guest ID.
     *
     * @return String value.
     */
    fun getGuestId(): String = guestHelper.getGuestId()

    /**
     * Login with a login platform.
     *
     * @param platform int type of the login platform.
     * @param listener [OnLoginListener].
     */
    fun loginWithPlatform(platform: Int, listener: OnLoginListener) {
        loginWithParams(LoginParams(platform), listener)
    }

    /**
     * Login with dynamic parameters passed in via [LoginParams].
     */
    fun loginWithParams(loginParams: LoginParams, listener: OnLoginListener) {
        // Every TOKEN_AVAILABLE is tracked before it is forwarded, including logins started from
        // loginWithPlatform and loginWithLastAccount.
        val wrapped = object : OnLoginListener {
            override fun onSessionStatusChanged(
                status: LoginSessionStatus,
                reason: ErrorReason?,
            ) {
                if (status == TOKEN_AVAILABLE) {
                    LoginTracker.track(1)
                }
                listener.onSessionStatusChanged(status, reason)
            }
        }
        doLogin(loginParams, wrapped)
    }

    companion object {
        /**
         * Get valid last logged-in token of SDK.
         *
         * @return [LoginToken]
         */
        @JvmStatic
        fun getLastLoginToken(): LoginToken? = run {
            // A stored token that is no longer valid is returned as null, just like a missing one.
            LoginManager2.getAuthToken()?.takeIf { it.isValid }
        }

        /**
         * Return if the current session has valid [LoginToken].
         *
         * @return Boolean.
         */
        @JvmStatic
        fun isLoggedIn(): Boolean = LoginManager2.getSession()?.status === TOKEN_AVAILABLE

        /**
         * Get current valid login platform of SDK.
         *
         * @return login platform, or 0 when there is no token.
         */
        internal fun getLoginPlatform(): Int {
            // Returns 0 when there is no token, so platform checks against 4 fail for logged-out
            // users.
            return SessionProvider.getToken()?.loginPlatform ?: 0
        }
    }

    /**
     * Add state change listener to SDK session store in current process.
     *
     * @param listener Session state change listener.
     */
    fun addSessionListener(listener: LogoutCallback) {
        sessionStore.logout(listener, false)
    }

    /**
     * Clear the session listener.
     */
    fun clearSessionListener() {
        sessionStore.logout(null, true)
    }

    /**
     * Clear cached login token and finish login session in SDK.
     */
    fun logout() {
        // The repository's cached data is cleared first, and then the session store is closed.
        loginRepository.clear()
        sessionStore.clearAllSessions()
    }

    /**
     * Refresh login session.
     *
     * @param listener Result of session refreshing.
     */
    fun refreshSession(listener: OnLoginListener) {
        // Results are delivered on the main dispatcher. When this is already called from the main
        // thread, the work starts immediately instead of being posted.
        launch(Dispatchers.Main.immediate) {
            when (val result = loginRepository.refresh()) {
                is ShareResult.Success -> {
                    guestHelper.getAccessToken()
                    listener.onSessionStatusChanged(TOKEN_AVAILABLE, null)
                }
                is ShareResult.Failure -> {
                    val error = result.error
                    listener.onSessionStatusChanged(CLOSED_WITH_ERROR, error)
                }
            }
        }
    }

    fun loadAccounts(resultCallback: ResultCallback) {
        LoginManager2.requestPlatformList(activity, resultCallback)
    }

    /**
     * Get the cached access token.
     */
    internal fun getAccessToken(): String? {
        // For platform 4, reading the access token also removes the session listener.
        if (getLoginPlatform() == 4) {
            clearSessionListener()
        }
        return guestHelper.getAccessToken()
    }

    /**
     * Find back the guest account.
     */
    fun findGuestAccount(resultCallback: ResultCallback) {
        val id = getGuestId()
        val key = getGuestKey()
        // Both id and key must be non-empty to return the locally stored guest; if either is
        // empty, guestHelper performs the lookup.
        if (id.isNotEmpty() && key.isNotEmpty()) {
            LogUtils.debug("find back guest via cloud")
            val guest = GuestAccount(id, key)
            resultCallback.onResult(ShareResult.Success(guest))
        } else {
            guestHelper.findGuestAccounts(resultCallback)
        }
    }

    /**
     * Login with last login account.
     */
    fun loginWithLastAccount(resultCallback: ResultCallback) {
        // The token is refreshed first so that the validity check below sees the refreshed token;
        // no valid token yields NO_LOGIN_RECORD.
        launch(Dispatchers.Main.immediate) {
            TokenRefresher.refresh()
            val lastToken = getLastLoginToken()
            if (lastToken != null) {
                loginWithPlatform(
                    lastToken.loginPlatform,
                    object : OnLoginListener {
                        override fun onSessionStatusChanged(
                            status: LoginSessionStatus,
                            reason: ErrorReason?,
                        ) {
                            when (status) {
                                TOKEN_AVAILABLE -> {
                                    resultCallback.onResult(ShareResult.success())
                                }

                                // Terminal statuses become failures. A null reason falls back to
                                // LOGIN_FAILED with an empty message.
                                CLOSED, CLOSED_WITH_ERROR, INSPECTION_WITH_ERROR -> {
                                    val errorReason = reason ?: LoginErrors.LOGIN_FAILED
                                    val error =
                                        ErrorFactory.create(errorReason, reason?.message ?: "")
                                    resultCallback.onResult(ShareResult.Failure<Unit>(error))
                                }

                                // Intermediate statuses are ignored so that resultCallback fires
                                // only on a terminal status.
                                CREATED, OPENING -> {
                                }
                            }
                        }
                    },
                )
            } else {
                val error = ErrorFactory.create(
                    LoginErrors.NO_LOGIN_RECORD,
                    "There is no last login record",
                )
                resultCallback.onResult(ShareResult.Failure<Unit>(error))
            }
        }
    }
}
