/*
 * Configures a WebView when it is constructed and ties script evaluation and teardown to the
 * activity it is attached to. The init block sets page settings and the user agent, then
 * setupWebView installs the chrome and page clients. Attaching records the context as the
 * activity, which also supplies the coroutine scope for evaluateJavascript. Detaching destroys the
 * view and clears the activity; after that, scripts are dropped and shouldOpenExternally gives
 * false.
 */
package app.browser

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import app.activity.scopeOf
import app.network.call.UserAgentInfo
import result.ShareResult
import app.support.WebViewSettings
import app.util.addOnBackPressed
import app.util.openUrl
import com.ixtefen.sdk.android.webview.BridgeChromeClient
import com.ixtefen.sdk.android.webview.LoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseWebView(
    context: Context,
    attrs: AttributeSet?
) : WebView(context, attrs) {

    open var loadCallback: LoadCallback? = null

    override fun getWebChromeClient(): WebChromeClient = internalWebChromeClient

    /**
     * Runs through lifecycleScope on Main.immediate, so it executes inline when already on the
     * main thread. With no activity the scope is null and the script is dropped, and a view
     * detached before the block runs skips it too.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        lifecycleScope?.launch(Dispatchers.Main.immediate) {
            if(isAttachedToWindow) {
                super.evaluateJavascript(script, resultCallback)
            }
        }
    }

    /**
     * True only when an activity is attached and its openUrl returns ShareResult.Success; a
     * detached view always gives false.
     */
    fun shouldOpenExternally(url: String): Boolean {
        return activity?.let {
            it.openUrl(url) is ShareResult.Success
        } ?: false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        activity = context as? Activity
    }

    /**
     * Teardown runs only for a view attached to an Activity context. After destroy() this WebView
     * cannot be used again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if(activity != null) {
            stopLoading()
            clearCache(false)
            destroy()
        }
        activity = null
    }

    /**
     * Null while detached or when the context is not an Activity, which is how evaluateJavascript
     * decides whether to run.
     */
    open val lifecycleScope: CoroutineScope?
        get() {
            return activity?.let {
                it.scopeOf()
            }
        }

    private var activity: Activity? = null
    open var interactionCallback: WebChromeClientListener? = null
    open var jsCallback: JsCallback?
        get() = null
        set(value) {}
    var consoleCallback: ConsoleCallback?
        get() = null
        set(value) {}

    private fun setupWebView() {
        // disable scrollbars
        this.isVerticalScrollBarEnabled = false
        this.isHorizontalScrollBarEnabled = false

        WebViewSettings.apply {
            setGlobalEnabled(true)
            setEnabledFor(this@BaseWebView, true)
        }

        setBackgroundColor(Color.TRANSPARENT)
        // internalWebChromeClient is lateinit and assigned only here, so getWebChromeClient must
        // not be read before init has run setupWebView.
        internalWebChromeClient = BridgeChromeClient(this)
        this.webChromeClient = internalWebChromeClient
        webViewClient = BaseWebViewClient(this)
    }

    /**
     * With true, registers a back handler on a ComponentActivity that steps back in page history
     * or, at the first page, finishes the activity. With false, removes the handler held in
     * loadingDialog.
     */
    fun setLoadingVisible(real: Boolean) {
        when {
            real -> {
                loadingDialog = (activity as? ComponentActivity)?.addOnBackPressed {
                    if (canGoBack()) {
                        goBack()
                    } else {
                        activity?.finish()
                    }
                }
            }
            else -> loadingDialog?.remove()
        }
    }

    private var loadingDialog: OnBackPressedCallback? = null
    private lateinit var internalWebChromeClient: BridgeChromeClient

    init {
        // Setup WebViewSettings
        with(settings) {
            this.useWideViewPort = true
            this.loadWithOverviewMode = true
            this.javaScriptEnabled = true
            this.domStorageEnabled = true
            this.displayZoomControls = false
            // Keeps the platform's default user agent and appends UserAgentInfo.userAgent() after
            // a semicolon.
            this.userAgentString = "$userAgentString; ${UserAgentInfo.userAgent()}"
        }
        setupWebView()
    }

    companion object

}
