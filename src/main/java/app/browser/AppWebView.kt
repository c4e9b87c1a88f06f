/*
 * A web view that adds a way to pause every playing media element in the loaded page.
 */
package app.browser

import android.content.Context
import android.util.AttributeSet

/**
 * The web view of the WebViewActivity layout.
 */
class AppWebView(context: Context, attrs: AttributeSet?) : BaseWebView(context, attrs) {

    fun pauseVideo() {
        // Runs in the page and pauses each video and audio element. No result is needed, so the
        // result callback is null.
        evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(m){m.pause();});", null)
    }
}
