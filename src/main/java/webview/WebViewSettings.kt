package webview

import android.webkit.CookieManager
import android.webkit.WebStorage

object WebViewSettings {
    /** Drops the cookies and web storage that web logins left behind. */
    fun clearAll() {
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
    }
}
