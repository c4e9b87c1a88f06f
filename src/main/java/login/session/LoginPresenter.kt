/*
 * Finds the activity handler for the platform type in the login params and starts its login, or
 * reports a failure to the host when no handler exists. The handler is kept in a field so it lives
 * as long as the presenter. restore builds it again without starting a second login.
 */
package login.session

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import auth.login.LoginActivityBase
import auth.login.LoginActivityBase.LoginHost
import auth.login.LoginProviderLocator
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import login.remote.LoginErrors
import result.ShareResult

/**
 * Runs a platform's login inside the login host activity: the handler of the component that
 * supports the platform logs in, exchanges its platform token and reports to the host.
 */
class LoginPresenter(private val host: LoginHost) {

    private var handler: LoginActivityBase? = null

    fun start(params: LoginParams) {
        val handler = createHandler(params)
        // A platform with no handler ends at once with UNSUPPORTED_PLATFORM instead of waiting for
        // a login.
        if (handler == null) {
            host.onResult(ShareResult.Failure<AuthToken>(LoginErrors.UNSUPPORTED_PLATFORM))
        } else {
            handler.login(params)
        }
    }

    /**
     * After the host is re-created the handler is created again, so that results registered by it
     * reach it; the login itself is not started a second time.
     */
    fun restore(params: LoginParams?) {
        if (params != null) createHandler(params)
    }

    /**
     * The host must also be an Activity and an ActivityResultCaller; otherwise these casts throw.
     */
    private fun createHandler(params: LoginParams): LoginActivityBase? =
        LoginProviderLocator.findActivityHandler(host as Activity, host as ActivityResultCaller, params.platformType)
            .also { handler = it }
}
