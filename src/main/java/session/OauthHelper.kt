/*
 * Starts the login proxy activity with the params and waits for its callback. On success the token
 * is stamped with the current time in seconds and saved to the params' TokenSource. It is then set
 * on the session, so the listener already sees it when told TOKEN_AVAILABLE.
 */
package session

import android.app.Activity
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.ui.LoginProxyActivity
import listener.OnLoginListener
import result.ShareResult
import store.TokenSource
import java.util.concurrent.TimeUnit

/**
 * Opens a session that has no token: the login proxy activity runs the platform login, and the
 * token it returns is stored and put into the session.
 */
class OauthHelper(private val activity: Activity) {

    fun open(session: LoginSession, params: LoginParams, listener: OnLoginListener) {
        LoginProxyActivity.startLogin(activity, params) { result ->
            when (result) {
                is ShareResult.Success -> {
                    // The success value must be an AuthToken; the cast throws otherwise.
                    val token = result.value as AuthToken
                    // a token just issued counts as inspected
                    token.lastInspectTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                    TokenSource.from(params).save(token)
                    session.token = token
                    listener.onSessionStatusChanged(LoginSessionStatus.TOKEN_AVAILABLE)
                }
                is ShareResult.Failure -> listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, result.error)
            }
        }
    }
}
