/*
 * Runs a login step inside a WebView: it reads LoginParams and a WebAuthConfig from the launch
 * intent, loads the auth URL built from them, and ends with a result intent. A WebAuthPresenter,
 * set as the WebView client, reports either a URL carrying a code or an error through its
 * Callback. A received URL goes to AuthCodeRequester, whose outcome, like every error path, passes
 * through onResult, which fills the result intent and finishes. When either extra is missing, the
 * activity finishes before binding is inflated, so binding stays uninitialized on that path.
 */
package com.ixtefen.sdk.android.login.web.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import auth.AuthCodeRequester
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.model.WebLoginParams
import core.BuildUtils
import result.ShareResult
import databinding.LoginWebAuthBinding
import errors.ErrorCodes
import errors.ErrorReason
import extensions.awaitLoadAuthUrl
import extensions.launchWebBrowser
import extensions.prepareWindow
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import webview.WebViewSettings

/**
 * Carrying out the login auth step to manage a Webview
 */
internal open class LoginWebAuthActivity: AppCompatActivity() {

    private lateinit var binding: LoginWebAuthBinding
    private var webAuthConfig : WebAuthConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareWindow()
        super.onCreate(savedInstanceState)

        // API 33 and up use the typed getParcelableExtra overload, while older levels use the
        // untyped one with a safe cast, so an extra of the wrong type yields null instead of
        // throwing.
        val loginParams = if (BuildUtils.ShareVersionCheck.apiLevel() >= 33) {
            intent.getParcelableExtra("EXTRA_LOGIN_PARAMS_KEY", LoginParams::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>("EXTRA_LOGIN_PARAMS_KEY") as? LoginParams
        }
        val webAuthConfig = if (BuildUtils.ShareVersionCheck.apiLevel() >= 33) {
            intent.getParcelableExtra("EXTRA_AUTH_CONFIG_KEY", WebAuthConfig::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>("EXTRA_AUTH_CONFIG_KEY") as? WebAuthConfig
        }

        // Finish with an error result when either of the launch extras is missing.
        if (loginParams == null || webAuthConfig == null) {
            // onResult returns Unit, so this return leaves onCreate right after finish is
            // requested and nothing below runs.
            return onResult(ShareResult.Failure<Nothing>(ErrorCodes.INVALID_PARAMETER))
        }

        this.webAuthConfig = webAuthConfig

        val platformType = loginParams.platformType
        binding = LoginWebAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Each button stays hidden unless the caller sets its boolean extra to true.
        binding.tvBack.visibility =
            if (intent.getBooleanExtra("EXTRA_ENABLE_BACK_BUTTON", false)) View.VISIBLE else View.GONE
        binding.tvBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.tvClose.visibility =
            if (intent.getBooleanExtra("EXTRA_ENABLE_CLOSE_BUTTON", false)) View.VISIBLE else View.GONE
        // Closing finishes without setResult, so the caller receives RESULT_CANCELED with no data
        // intent.
        binding.tvClose.setOnClickListener { finish() }
        // Only WebLoginParams can supply a title, and a null or empty title hides the action bar.
        val title = resolvePageTitle(loginParams)
        if (!title.isNullOrEmpty()) {
            setTitle(title)
        } else {
            supportActionBar?.hide()
        }

        with (binding.webView) {

            // Clear the cache manually.
            clearCache(true)
            WebViewSettings.configure()

            // Show loading indicator
            setLoadingVisible(true)

            // Allow downloading
            setDownloadListener { url, _, _, _, _ ->
                launchWebBrowser(url, Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Allow zooming
            settings.builtInZoomControls = true

            // Intercept URLs in WebView for relevant information
            this.webViewClient = createPresenter(
                webAuthConfig,
                object : WebAuthPresenter.Callback {
                    override fun onCodeReceived(url: String) {
                        // platformType, captured from onCreate, is passed on as the requester's
                        // pluginCode.
                        requestAuthCode(url, platformType)
                    }

                    override fun onError(error: ErrorReason) {
                        onResult(ShareResult.Failure<Nothing>(error))
                    }
                },
            )

            // Load the auth URL and finish with the failure if loading fails.
            this@LoginWebAuthActivity.lifecycleScope.launch(Dispatchers.Main.immediate) {
                // Success needs no action here because the presenter callbacks drive what happens
                // next; only a Failure finishes the activity.
                when (val result = awaitLoadAuthUrl(webAuthConfig.buildAuthUrl(loginParams))) {
                    is ShareResult.Success -> {
                    }

                    is ShareResult.Failure -> {
                        onResult(result)
                    }
                }
            }
        }
    }

    /**
     * Open and protected so a subclass can return a different presenter built from the same config
     * and callback.
     */
    protected open fun createPresenter(
        webAuthConfig: WebAuthConfig,
        callback: WebAuthPresenter.Callback
    ) = WebAuthPresenter(webAuthConfig, callback)

    private fun requestAuthCode(url: String, platformType: Int) {
        // A new requester is created for each received code URL and is bound to the activity's
        // lifecycleScope.
        val requester = AuthCodeRequester(lifecycleScope)
        requester.request(
            currentUrl = url,
            pluginCode = platformType,
            onResult = { result ->
                onResult(result)
            }
        )
    }

    private fun resolvePageTitle(params: LoginParams): String? {
        return when (val unwrapedParams = params.unwrap()) {
            is WebLoginParams -> unwrapedParams.pageTitle
            else -> null
        }
    }

    /**
     * Success puts its data, cast to Serializable, under RESULT_TOKEN_KEY, and Failure puts its
     * error under RESULT_ERROR. A Failure maps to RESULT_CANCELED and anything else to RESULT_OK
     * before the activity finishes.
     */
    protected fun onResult(result: ShareResult<*>) {
        val data = Intent().also { intent ->
            when (result) {
                is ShareResult.Success -> intent.putExtra(RESULT_TOKEN_KEY, result.data as Serializable)
                is ShareResult.Failure -> intent.putExtra(RESULT_ERROR, result.error)
            }
        }
        setResult(if (result is ShareResult.Failure) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Keys that callers read from the result intent.
     */
    companion object {
        const val RESULT_TOKEN_KEY = "RESULT_TOKEN_KEY"
        const val RESULT_ERROR = "RESULT_ERROR"
    }
}
