/*
 * Forwards the web view's page events to its loadCallback: start, finish, main-frame errors and
 * URL-override decisions. While loadCallback is null, every event is dropped and URLs load
 * normally.
 */
package app.browser

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixtefen.sdk.android.webview.UrlLoadingCallback

/**
 * Passes page events to the web view's load callback; a load callback that is also a
 * UrlLoadingCallback decides which URLs the page does not load itself.
 */
class BaseWebViewClient(private val webView: BaseWebView) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        webView.loadCallback?.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        webView.loadCallback?.onPageFinished(view, url)
        // The extra finished-URL event fires only when the URL is known.
        if (url != null) webView.loadCallback?.onLoadFinishedUrl(view, url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors in images, scripts and other sub-resources are ignored; only a failed page load
        // reaches the callback.
        if (request.isForMainFrame) {
            webView.loadCallback?.onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
        }
    }

    /**
     * Returning false lets the web view load the URL itself. This is what happens when the load
     * callback is not a UrlLoadingCallback.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        (webView.loadCallback as? UrlLoadingCallback)?.shouldOverrideUrlLoading(view, request.url.toString()) ?: false
}

/**
 * Declares no members.
 */
interface JsCallback

interface ConsoleCallback
