/*
 * Page-load hooks with no-op defaults for the two page events; the other three must be
 * implemented. UrlLoadingCallback is a fun interface, so a lambda fits; it returns true when it
 * handled the url itself.
 */
package com.ixtefen.sdk.android.webview

import android.graphics.Bitmap
import android.webkit.WebView

/**
 * Page-load events of a BaseWebView (its web-view and chrome clients call these).
 */
interface LoadCallback {
    fun onPageStarted(view: WebView, url: String?, bitmap: Bitmap?) {}

    fun onPageFinished(view: WebView, url: String?) {}

    fun onProgressChanged(webView: WebView, newProgress: Int)

    fun onReceivedError(webView: WebView, errorCode: Int, description: String, failingUrl: String)

    fun onLoadFinishedUrl(webView: WebView, url: String)
}

fun interface UrlLoadingCallback {
    fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean
}
