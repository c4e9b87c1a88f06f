/*
 * Only a url with the market scheme or the play.google.com host is taken over; for those, an
 * ACTION_VIEW intent is started from the web view's context.
 */
package com.ixtefen.sdk.android.webview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

/**
 * Hands Play Store links (market:// and play.google.com) to the store app instead of the web view.
 */
class PlayStoreUrlInterceptor : UrlLoadingCallback {
    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        val market = uri.scheme == "market"
        // Any other scheme or host, such as an ordinary https page, returns false at once so the
        // web view loads it.
        if (!market && uri.host != "play.google.com") return false
        return try {
            webView.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (e: ActivityNotFoundException) {
            // A web store link can still load in the page; a market:// link cannot.
            market
        }
    }
}
