/*
 * Second half of a platform login. The subclass turns the platform's answer into an Outcome and
 * calls handleResult. handleResult runs the subclass's exchange off the main thread, then converts
 * the server's response into an AuthToken result for the inherited callback.
 */
package auth.login

import android.app.Activity
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.toAuthToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.activity.scopeOf
import login.remote.LoginErrors
import login.remote.LoginScenario
import result.ShareResult

/**
 * A platform login handler whose platform result (an [Outcome]) is exchanged with the OAuth server
 * for the SDK's token, which then goes to the login host.
 */
abstract class ActivityLoginBase(private val activity: Activity) : LoginActivityBase(activity) {

    interface Outcome {
        val hasMessage: Boolean
    }

    /** The platform the exchanged token is issued for. */
    abstract val loginType: Int

    /** Signs out of the platform; true when signed out. */
    open suspend fun logout(): Boolean = true

    /** Sends the platform's result to the server; a success holds an [AuthTokenResponse]. */
    protected abstract suspend fun exchange(
        outcome: Outcome,
        forceRefresh: Boolean,
        scenario: LoginScenario,
    ): ShareResult<AuthTokenResponse>

    protected fun handleResult(outcome: Outcome) {
        // Without a message nothing is sent to the server, and the callback fails at once with
        // MISSING_TOKEN.
        if (!outcome.hasMessage) {
            callback?.onResult(ShareResult.Failure<AuthToken>(LoginErrors.MISSING_TOKEN))
            return
        }
        // When there are no login params, the NORMAL scenario is used.
        val scenario = loginParams?.let { LoginScenario.fromLoginParams(it) } ?: LoginScenario.NORMAL
        activity.scopeOf().launch(Dispatchers.Main.immediate) {
            // exchange runs on IO with forceRefresh false. The coroutine then resumes on the main
            // thread to deliver the result.
            val response = withContext(Dispatchers.IO) { exchange(outcome, false, scenario) }
            // A failure keeps its error but is rebuilt as a failure of AuthToken. A success is
            // converted by toAuthToken with loginType and LOGIN_FAILED.
            val result = when (response) {
                is ShareResult.Success -> response.value.toAuthToken(loginType, LoginErrors.LOGIN_FAILED)
                is ShareResult.Failure -> ShareResult.Failure(response.error)
            }
            // callback is read only when the exchange finishes, so a callback cleared in the
            // meantime drops the result.
            callback?.onResult(result)
        }
    }
}
