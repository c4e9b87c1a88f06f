/*
 * Runs web login for an activity by one of two routes and reports each outcome to callback as a
 * Result. Params whose unwrapped form is WebLoginParams go to LoginWebAuthActivity through a
 * launcher registered at construction, and that activity's result becomes a token or an error.
 * Other params open the auth URL in a custom tab, and the listener bound in init either exchanges
 * the returned code or reports the failure or cancellation. Coroutines run in the activity's
 * scope, and logout does no work beyond returning true.
 */
package app.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import app.browser.CustomTabsLauncher
import auth.login.LoginActivityBase
import auth.login.SessionHandler
import result.ShareResult as Result
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.model.WebAuthConfigProvider
import com.ixtefen.sdk.android.login.web.model.WebLoginParams
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import errors.ErrorReason
import errors.ErrorCodes
import errors.ErrorFactory
import exchange.AuthCodeExchanger
import kotlinx.coroutines.CoroutineScope
import login.session.StatsFetcher
import app.activity.scopeOf
import config.AppIdProvider
import login.remote.LoginErrors
import sysinfo.IntentSupport
import kotlin.coroutines.CoroutineContext

class WebLoginHandler(
    private val activity: Activity
) : LoginActivityBase(activity), SessionHandler, CoroutineScope, WebAuthConfigProvider {

    /**
     * coroutineContext below delegates to this activity-bound scope, so coroutines launched on the
     * handler share its context and job.
     */
    private val scope: CoroutineScope = activity.scopeOf()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val customTabsLauncher: CustomTabsLauncher = CustomTabsLauncher(activity)

    /**
     * The web view login (LoginWebAuthActivity), for params that carry a page title; registered at
     * construction, as the activity result API requires.
     */
    private val webAuthLauncher = (activity as? ComponentActivity)
        ?.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onWebAuthResult)

    /**
     * RESULT_OK without a serializable AuthToken under RESULT_TOKEN_KEY is reported as
     * MISSING_TOKEN. Any other result code uses the ErrorReason stored under RESULT_ERROR, or
     * USER_CANCELLED when there is none, as when the activity finishes without setting a result.
     */
    private fun onWebAuthResult(result: ActivityResult) {
        val data = result.data
        callback?.onResult(
            if (result.resultCode == Activity.RESULT_OK) {
                (data?.getSerializableExtra(LoginWebAuthActivity.RESULT_TOKEN_KEY) as? AuthToken)?.let { Result.Success(it) }
                    ?: Result.Failure<Nothing>(LoginErrors.MISSING_TOKEN)
            } else {
                Result.Failure<Nothing>(data?.getSerializableExtra(LoginWebAuthActivity.RESULT_ERROR) as? ErrorReason ?: LoginErrors.USER_CANCELLED)
            }
        )
    }

    init {
        // The listener is bound once at construction, and the custom tab results and cancellations
        // come back through it.
        customTabsLauncher.bind(object : CustomTabsLauncher.CanceledListener {
            override fun onResult(result: Result<*>) {
                if (result is Result.Failure) {
                    // The failure's error goes through ErrorFactory with a null message before it
                    // reaches callback.
                    val errorInfo = ErrorFactory.create(result.error, null)
                    callback?.onResult(Result.Failure<Nothing>(errorInfo))

                } else {
                    // A non-Failure result is cast to Success, and its value is cast to the
                    // authorization code String.
                    result as Result.Success
                    val code = result.value as String

                    // The code is exchanged with the number 8, which matches the "8" sent as the
                    // platform query parameter. The exchanger's result reaches callback unchanged.
                    AuthCodeExchanger(this@WebLoginHandler)
                        .exchange(code, 8) {
                            deliverResult(this@WebLoginHandler, it)
                        }
                }
            }

            override fun onCanceled() {
                callback?.onResult(
                    Result.Failure<Nothing>(
                        ErrorFactory.create(
                            LoginErrors.USER_CANCELLED,
                            null
                        )
                    )
                )
            }

            // Reads e.callback only when the exchange finishes, so whichever callback is set at
            // that moment receives the result.
            private fun deliverResult(
                e: WebLoginHandler,
                result: Result<*>
            ) {
                e.callback?.onResult(result)
            }
        })
    }

    /**
     * Both login routes use this config: StatsFetcher supplies the auth and redirect URLs, and the
     * query parameters are the app ID as client_id plus platform "8".
     */
    override fun createWebAuthConfig(loginParams: LoginParams): WebAuthConfig {
        val serverUrl = StatsFetcher.getAuthUrl()
        val accountUrl = StatsFetcher.getRedirectUrl()
        val appId = AppIdProvider.getAppId()

        val queryParams = mutableMapOf(
            "client_id" to appId,
            "platform" to "8"
        )

        return WebAuthConfig(serverUrl, accountUrl, queryParams)
    }

    /**
     * Builds a VIEW intent for the redirect URL with the DEFAULT and BROWSABLE categories, the
     * form a browser uses to hand a redirect back to an app, and asks IntentSupport whether it can
     * be handled.
     */
    private fun isBrowserAvailable(): Boolean {
        return Intent(Intent.ACTION_VIEW).run {
            data = Uri.parse(StatsFetcher.getRedirectUrl())
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            IntentSupport.canHandle(this)
        }
    }

    override fun login(loginParams: LoginParams) {
        // Params with a page title go to the web view login. Otherwise custom tabs support is
        // checked before the redirect handler; either failure reports UNSUPPORTED, and nothing is
        // launched.
        when {
            // When the activity is not a ComponentActivity, webAuthLauncher is null, so
            // WebLoginParams fall through to the custom tabs checks.
            loginParams.unwrap() is WebLoginParams && webAuthLauncher != null -> {
                webAuthLauncher.launch(
                    Intent(activity, LoginWebAuthActivity::class.java)
                        .putExtra("EXTRA_LOGIN_PARAMS_KEY", loginParams)
                        .putExtra("EXTRA_AUTH_CONFIG_KEY", createWebAuthConfig(loginParams))
                        .putExtra("EXTRA_ENABLE_CLOSE_BUTTON", true)
                )
            }

            !CustomTabsLauncher.hasBrowser(activity) -> {
                val message = "Custom tabs is not supported."
                callback?.onResult(
                    Result.Failure<Nothing>(
                        ErrorFactory.create(ErrorCodes.UNSUPPORTED, message)
                    )
                )
            }

            !isBrowserAvailable() -> {
                val message = "Missing configuration in AndroidManifest"
                callback?.onResult(
                    Result.Failure<Nothing>(
                        ErrorFactory.create(ErrorCodes.UNSUPPORTED, message)
                    )
                )
            }

            else -> {
                // The auth URL is built from loginParams. The result arrives later through the
                // listener bound in init, not from this call.
                val authConfig = createWebAuthConfig(loginParams)
                val authUrl = authConfig.buildAuthUrl(loginParams)
                customTabsLauncher.launchUrl(authUrl)
            }
        }
    }

    /**
     * Returns true without touching any session or token state.
     */
    override suspend fun logout(): Boolean {
        return true
    }
}
