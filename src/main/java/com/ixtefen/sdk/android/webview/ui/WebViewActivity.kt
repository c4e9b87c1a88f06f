/*
 * Shows a full-screen WebView driven by a target URL and a parcelled config, read from the saved
 * state when the activity is recreated and from the launching intent otherwise. If either value is
 * missing, the activity finishes with a canceled result carrying an error. onCreate inflates the
 * layout, picks a horizontal or vertical navigation bar, wires its buttons to the web view's
 * history, loads the URL, and then applies the bar layout and system bar settings.
 * onSaveInstanceState writes the same two keys back, so recreation reads them from the bundle.
 * Load callbacks keep the back and forward buttons in step with the history as pages change.
 */
package com.ixtefen.sdk.android.webview.ui

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.activity.ResultFinisher
import app.webview.filechooser.ColorRes
import app.webview.filechooser.IdRes
import app.webview.filechooser.WebViewChromeClient
import databinding.WebViewBinding
import navigation.HorizontalNavigationBar
import navigation.NavigationBar
import navigation.VerticalNavigationBar
import com.ixtefen.sdk.android.webview.LoadCallback
import com.ixtefen.sdk.android.webview.PlayStoreUrlInterceptor
import com.ixtefen.sdk.android.webview.UrlLoadingCallback
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams
import errors.ErrorCodes
import errors.ErrorReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import core.BuildUtils
import errors.ErrorFactory
import app.util.addOnBackPressed
import kotlin.math.max

internal open class WebViewActivity : AppCompatActivity(), LoadCallback, UrlLoadingCallback {

    private lateinit var binding: WebViewBinding
    /**
     * The lateinit fields are set only after both inputs pass validation in onCreate, so on the
     * early-exit paths they stay uninitialized.
     */
    private lateinit var params: WebViewFullscreenParams
    private lateinit var navigationBar: NavigationBar
    private val urlInterceptor = PlayStoreUrlInterceptor()
    private lateinit var targetUrl: String
    private lateinit var activityCompat: ResultFinisher

    /**
     * With no error, resultData is null and the result carries only the code; otherwise the error
     * travels under "extra_error".
     */
    private fun finishWithResult(code: Int, error: ErrorReason? = null) {
        val resultData = error?.let { Intent().putExtra("extra_error", error) }
        activityCompat.finishWithResult(ActivityResult(code, resultData))
    }

    /**
     * Back and forward check the history first, so a tap with nothing to go to does nothing. The
     * navigation icon passes an empty string when the page has no URL yet. The final call sets the
     * initial enabled state before any page loads.
     */
    private fun bindNavigationButtons(binding: WebViewBinding) {
        navigationBar.closeButton().setOnClickListener { finishWithResult(RESULT_OK) }
        navigationBar.backButton().setOnClickListener { if (binding.webView.canGoBack()) binding.webView.goBack() }
        navigationBar.forwardButton().setOnClickListener { if (binding.webView.canGoForward()) binding.webView.goForward() }
        navigationBar.reloadButton().setOnClickListener { binding.webView.reload() }
        navigationBar.navigationIcon().setOnClickListener { binding.webView.shouldOpenExternally(binding.webView.url ?: "") }
        updateNavigationButtons()
    }

    /**
     * Enabled state mirrors the web view's history, so it is refreshed after each load event that
     * can change that history.
     */
    private fun updateNavigationButtons() {
        navigationBar.backButton().isEnabled = binding.webView.canGoBack()
        navigationBar.forwardButton().isEnabled = binding.webView.canGoForward()
    }

    /**
     * Horizontal overlay mode leaves the web view's layout rules untouched, so the bar is drawn
     * over the content with the overlay color. The other modes place the web view above the bar
     * (horizontal) or at its start side (vertical), so the two do not overlap.
     */
    private fun applyNavigationBarLayout() {
        val webView = binding.webView
        if (params.horizontalNavigationBar) {
            if (params.overlayNavigationBar) {
                navigationBar.root.setBackgroundColor(ContextCompat.getColor(this, ColorRes.navigationBarOverlayBackground))
            } else {
                val layoutParams = webView.layoutParams as? RelativeLayout.LayoutParams
                layoutParams?.addRule(RelativeLayout.ABOVE, IdRes.navigationBar)
                webView.layoutParams = layoutParams
                navigationBar.root.setBackgroundColor(ContextCompat.getColor(this, ColorRes.navigationBarBackground))
            }
        } else {
            val layoutParams = webView.layoutParams as? RelativeLayout.LayoutParams
            layoutParams?.addRule(RelativeLayout.START_OF, IdRes.navigationBar)
            webView.layoutParams = layoutParams
            navigationBar.root.setBackgroundColor(ContextCompat.getColor(this, ColorRes.navigationBarBackground))
            // Only the vertical bar in landscape listens for insets, because there the side edges
            // can hold system bars or a cutout.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ViewCompat.setOnApplyWindowInsetsListener(binding.root, ::applyWindowInsets)
                ViewCompat.requestApplyInsets(binding.root)
            }
        }
        navigationBar.navigationIcon().visibility =
            if (params.shouldDisplayNavigationIcon) View.VISIBLE else View.GONE
    }

    /**
     * Each side takes the largest of the three inset kinds; for example, system bars left 0,
     * cutout left 80 and gestures left 40 give a left padding of 80. Top and bottom padding are
     * kept, and the insets are returned as received.
     */
    private fun applyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Apply left/right insets as padding
        val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        val gestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures())

        val left = max(sysBars.left, max(displayCutout.left, gestures.left))
        val right = max(sysBars.right, max(displayCutout.right, gestures.right))

        v.setPadding(left, v.paddingTop, right, v.paddingBottom)
        return insets
    }

    private fun configureSystemBars() {
        // If no controller is available, the system bars are left as they are.
        val controller = WindowCompat.getInsetsController(window, window.decorView) ?: return
        controller.systemBarsBehavior = params.systemBarConfig.behavior.value
        if (params.systemBarConfig.hideStatusBar) controller.hide(WindowInsetsCompat.Type.statusBars())
        if (params.systemBarConfig.hideNavigationBar) controller.hide(WindowInsetsCompat.Type.navigationBars())
    }

    /**
     * Steps back through the web view's history and closes with RESULT_OK only when there is
     * nothing left to go back to.
     */
    private fun handleBackPress() {
        val webView = binding.webView
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finishWithResult(RESULT_OK)
        }
    }

    override fun onPageStarted(view: WebView, url: String?, bitmap: Bitmap?) =
        super.onPageStarted(view, url, bitmap)

    /**
     * The decision is left to the Play Store interceptor, and its answer is returned unchanged.
     */
    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        return urlInterceptor.shouldOverrideUrlLoading(webView, url)
    }

    override fun onPageFinished(view: WebView, url: String?) = super.onPageFinished(view, url)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is created first because the validation failures below finish through it before any
        // other field exists.
        activityCompat = ResultFinisher(this@WebViewActivity)

        val extractedUrl: String?
        val extractedParams: WebViewFullscreenParams?
        if (savedInstanceState != null) {
            extractedUrl = savedInstanceState.getString("extra_target_key")
            // From API 33 the typed lookup is used; older levels fetch an untyped Parcelable and
            // cast it safely, so an object of another type yields null and hits the config error
            // below.
            extractedParams = if (BuildUtils.ShareVersionCheck.apiLevel() >= 33) {
                savedInstanceState.getParcelable(
                    "extra_params",
                    WebViewFullscreenParams::class.java,
                )
            } else @Suppress("DEPRECATION") { // For SDK < 33
                savedInstanceState.getParcelable<Parcelable>("extra_params") as? WebViewFullscreenParams
            }
        } else {
            extractedUrl = intent.getStringExtra("extra_target_key")
            extractedParams = if (BuildUtils.ShareVersionCheck.apiLevel() >= 33) {
                intent.getParcelableExtra(
                    "extra_params",
                    WebViewFullscreenParams::class.java,
                )
            } else @Suppress("DEPRECATION") { // For SDK < 33
                intent.getParcelableExtra<Parcelable>("extra_params") as? WebViewFullscreenParams
            }
        }

        // A null or empty URL cancels with INVALID_PARAMETER, and the return keeps the rest of
        // onCreate from touching uninitialized fields.
        if (extractedUrl.isNullOrEmpty()) {
            finishWithResult(
                RESULT_CANCELED,
                ErrorFactory.create(
                    ErrorCodes.INVALID_PARAMETER,
                    "The target URL cannot be null or empty",
                ),
            )
            return
        }

        if (extractedParams == null) {
            finishWithResult(
                RESULT_CANCELED,
                ErrorFactory.create(
                    ErrorCodes.INVALID_PARAMETER,
                    "The config cannot be null",
                ),
            )
            return
        }

        targetUrl = extractedUrl
        params = extractedParams

        binding = WebViewBinding.inflate(layoutInflater)

        // The same horizontalNavigationBar flag decides the layout rules in
        // applyNavigationBarLayout, so the bar type and its placement stay consistent.
        navigationBar =
            if (params.horizontalNavigationBar) HorizontalNavigationBar(this, binding.root)
            else VerticalNavigationBar(this, binding.root)

        setContentView(binding.root)

        bindNavigationButtons(binding)

        val webView = binding.webView
        // The config is applied and the callbacks attached before loadUrl, so the first load
        // already runs with these settings.
        params.applyTo(webView)
        webView.interactionCallback = WebViewChromeClient(this)
        webView.loadCallback = this
        webView.loadUrl(targetUrl)

        addOnBackPressed { handleBackPress() }

        // Layout rules and system bar settings are applied only after the content view and
        // navigation bar exist.
        applyNavigationBarLayout()
        configureSystemBars()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The guards cover the case where onCreate finished early, before these fields were
        // assigned.
        if (this::targetUrl.isInitialized) {
            outState.putString("extra_target_key", targetUrl)
        }

        if (this::params.isInitialized) {
            outState.putParcelable("extra_params", params)
        }
    }

    // region Overridden LoadCallback functions
    override fun onProgressChanged(webView: WebView, newProgress: Int) {
        // Progress 100 marks a completed load, the point at which the history is final enough to
        // refresh the buttons.
        if (newProgress == 100) {
            updateNavigationButtons()
        }
    }

    override fun onReceivedError(
        webView: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        // Main.immediate runs the refresh at once when already on the main thread and posts it
        // otherwise; lifecycleScope drops it once the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main.immediate) {
            updateNavigationButtons()
        }
    }

    override fun onLoadFinishedUrl(webView: WebView, url: String) {
        updateNavigationButtons()

        // When autoPlayMedia is off, video is paused after every finished load, not just the first
        // one.
        if (!params.autoPlayMedia) binding.webView.pauseVideo()
    }
    // endregion

    companion object
}
