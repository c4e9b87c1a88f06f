/*
 * Forwards WebChromeClient events to the BaseWebView's loadCallback or interactionCallback. The
 * property is read anew at each event, so a callback set later still takes effect. An event with
 * no callback set is dropped, except as noted below.
 */
package com.ixtefen.sdk.android.webview

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.browser.BaseWebView

/**
 * Passes progress to the web view's load callback and file chooser and permission requests to
 * its interaction callback.
 */
class BridgeChromeClient(private val webView: BaseWebView) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        webView.loadCallback?.onProgressChanged(view, newProgress)
    }

    /**
     * Returns false when no interaction callback is set, telling WebView that filePathCallback
     * will not be invoked.
     */
    override fun onShowFileChooser(
        view: WebView,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams
    ): Boolean = webView.interactionCallback?.onShowFileChooser(view, filePathCallback, fileChooserParams) ?: false

    override fun onPermissionRequest(request: PermissionRequest) {
        // super, which denies the request, runs only when the callback call yields null, as it
        // does with interactionCallback unset.
        webView.interactionCallback?.onPermissionRequest(request) ?: super.onPermissionRequest(request)
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        webView.interactionCallback?.onPermissionRequestCanceled(request)
    }
}
