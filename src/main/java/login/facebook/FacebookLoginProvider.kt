/*
 * Adapts FacebookLoginLauncher to the ErrorLoginActivity base. login logs the Graph API version
 * and starts the launcher. A successful Facebook result passes its token string to showMessage,
 * while failures go straight to the inherited callback. requestAuthToken exchanges result.message
 * for a server auth token, and logout delegates to FacebookLogoutStep.
 */
package login.facebook

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import auth.login.ErrorLoginActivity
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import result.ShareResult
import logging.LogUtils
import login.api.AuthApi
import login.remote.LoginScenario

/**
 * Login provider for Facebook login, backed by [FacebookLoginLauncher].
 */
internal class FacebookLoginProvider(
    activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : ErrorLoginActivity(activity) {

    override val loginType: Int = 3

    private val launcher = FacebookLoginLauncher(
        activity = activity,
        activityResultCaller = activityResultCaller,
    )

    init {
        // Set in init so the launcher already has its callback before any login call reaches
        // launchLogin.
        launcher.setCallback { handleResult(it) }
    }

    /**
     * The cast holds because the launcher reports Success only with an AccessToken. Failures skip
     * showMessage.
     */
    private fun handleResult(result: ShareResult<*>) {
        when (result) {
            is ShareResult.Success -> showMessage((result.value as AccessToken).token)
            is ShareResult.Failure -> callback?.onResult(result)
        }
    }

    override fun login(loginParams: LoginParams) {
        LogUtils.info("FB graph api version: ${FacebookSdk.getGraphApiVersion()}")
        launcher.launchLogin(loginParams)
    }

    override suspend fun logout(): Boolean {
        return FacebookLogoutStep().execute()
    }

    override suspend fun requestAuthToken(
        result: ErrorLoginActivity.ErrorResult,
        forceRefresh: Boolean,
        scenario: LoginScenario
    ): ShareResult<AuthTokenResponse> {
        // forceRefresh and the scenario's value are passed through unchanged.
        return AuthApi.fetchAuthToken(result.message, forceRefresh, scenario.scenario)
    }
}
