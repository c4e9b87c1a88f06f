/*
 * Sets and wipes process-wide WebView state through the CookieManager and WebStorage singletons.
 */
package webview

import android.webkit.CookieManager
import android.webkit.WebStorage

object WebViewSettings {
    /** Web pages may keep cookies (the web login's session). */
    fun configure() {
        CookieManager.getInstance().setAcceptCookie(true)
    }

    /** Drops the cookies and web storage that web logins left behind. */
    fun clearAll() {
        // With a null callback the removal completes asynchronously without notice.
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
    }
}
