/*
 * Both settings go to the process-wide CookieManager singleton. The global switch covers every web
 * view, while the third-party switch is stored per web view.
 */
package app.support

import android.webkit.CookieManager
import android.webkit.WebView

/**
 * Cookie acceptance, for every web view and for one web view's third-party cookies.
 */
object WebViewSettings {
    fun setGlobalEnabled(enabled: Boolean) {
        CookieManager.getInstance().setAcceptCookie(enabled)
    }

    fun setEnabledFor(webView: WebView, enabled: Boolean) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, enabled)
    }
}
