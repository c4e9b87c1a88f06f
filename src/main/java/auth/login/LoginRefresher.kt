/*
 * Given the session to renew and the login params, an implementation reports through the single
 * ResultCallback.
 */
package auth.login

import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import result.ResultCallback

/**
 * Renews a session's token; the callback gets the new AuthToken or the failure.
 */
interface LoginRefresher {
    fun refreshToken(session: LoginSession, loginParams: LoginParams, callback: ResultCallback)
}
