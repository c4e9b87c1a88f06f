/*
 * Switches pinch zoom on a WebView.
 */
package zoom

import android.webkit.WebView

object ZoomSettings {
    /** Pinch zoom on or off; the on-screen zoom buttons stay hidden. */
    fun applyZoomByGesture(webView: WebView, enabled: Boolean) {
        webView.settings.setSupportZoom(enabled)
        // Pinch zoom needs both setSupportZoom and the built-in zoom controls enabled.
        webView.settings.builtInZoomControls = enabled
        webView.settings.displayZoomControls = false
    }
}
