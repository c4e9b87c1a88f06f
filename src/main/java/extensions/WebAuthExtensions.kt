/*
 * Helpers for a web login screen: resizing the window for the keyboard, opening a URL outside the
 * app, and loading the auth page only when its URL is http or https.
 */
package extensions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import android.webkit.WebView
import errors.ErrorCodes
import errors.ErrorFactory
import result.ShareResult

/** The window resizes for the keyboard, so a web login form stays visible. */
fun Activity.prepareWindow() {
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
}

/** Opens [url] in the device's browser; does nothing when none is installed. */
fun WebView.launchWebBrowser(url: String, flags: Int) {
    try {
        // flags lets the caller add FLAG_ACTIVITY_NEW_TASK, which startActivity needs when the
        // WebView's context is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(flags))
    } catch (e: ActivityNotFoundException) {
        // no browser
    }
}

/** Loads the auth page; a URL that is not http(s) fails. Load errors reach the web view's client. */
suspend fun WebView.awaitLoadAuthUrl(url: String): ShareResult<Unit> {
    val scheme = Uri.parse(url).scheme
    if (scheme != "http" && scheme != "https") {
        return ShareResult.Failure(ErrorFactory.create(ErrorCodes.INVALID_PARAMETER, "Not a web URL: $url"))
    }
    // loadUrl only starts the load, so success is returned before the page arrives.
    loadUrl(url)
    return ShareResult.success()
}
