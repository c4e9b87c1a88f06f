/*
 * WebViewClient for the login page: it intercepts the configured redirect, hides the loading
 * indicator when a page finishes and turns main-frame failures into NETWORK_ERROR.
 */
package com.ixtefen.sdk.android.login.web.ui

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.browser.BaseWebView
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import errors.ErrorCodes
import errors.ErrorFactory
import errors.ErrorReason

/**
 * Watches the web login's pages: a navigation to the redirect URL carries the auth code and ends
 * the page flow; a failed main page is an error.
 */
open class WebAuthPresenter(
    private val config: WebAuthConfig,
    private val callback: Callback,
) : WebViewClient() {

    interface Callback {
        fun onCodeReceived(url: String)
        fun onError(error: ErrorReason)
    }

    /**
     * Returning true stops the WebView from loading the redirect itself, and the full URL, query
     * included, goes to onCodeReceived; any other URL returns false and loads normally.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (!config.isValidRedirectUri(url)) return false
        callback.onCodeReceived(url)
        return true
    }

    /**
     * Only a BaseWebView has a loading indicator to hide; other views are left unchanged.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        (view as? BaseWebView)?.setLoadingVisible(false)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failures of images, scripts and other subresources are ignored, and a null description
        // reaches ErrorFactory as null.
        if (request.isForMainFrame) callback.onError(ErrorFactory.create(ErrorCodes.NETWORK_ERROR, error.description?.toString()))
    }
}
