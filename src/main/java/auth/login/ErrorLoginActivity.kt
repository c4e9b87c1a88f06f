/*
 * Wraps a possibly null message in an ErrorResult and passes it to handleResult. When exchange is
 * later asked for a token, it narrows the outcome back to ErrorResult and delegates to the
 * subclass's requestAuthToken, so the outcomes that reach it must be ErrorResult instances.
 */
package auth.login

import android.app.Activity
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import login.remote.LoginScenario
import result.ShareResult

abstract class ErrorLoginActivity(activity: Activity) : ActivityLoginBase(activity) {

    fun showMessage(message: String?) {
        handleResult(ErrorResult(message))
    }

    /** Exchanges the platform token held in [result] for the SDK's token response. */
    abstract suspend fun requestAuthToken(
        result: ErrorResult,
        forceRefresh: Boolean,
        scenario: LoginScenario,
    ): ShareResult<AuthTokenResponse>

    final override suspend fun exchange(
        outcome: Outcome,
        forceRefresh: Boolean,
        scenario: LoginScenario,
    ): ShareResult<AuthTokenResponse> = requestAuthToken(outcome as ErrorResult, forceRefresh, scenario)

    open class ErrorResult(errorMessage: String?) : ActivityLoginBase.Outcome {
        // A null or empty message gives hasMessage false and an empty message string.
        override val hasMessage: Boolean = !errorMessage.isNullOrEmpty()
        val message: String = errorMessage.orEmpty()
    }
}
