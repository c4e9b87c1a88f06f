/*
 * Serves the WebView's file-input requests by building an intent from the page's chooser
 * parameters, launching it through FileChooserResultHandler, and passing the picked URIs back to
 * filePathCallback. If no installed app can handle the intent, the callback receives null at once.
 * Permission requests defer to the inherited implementation.
 */
package app.webview.filechooser

import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.browser.WebChromeClientListener
import com.ixtefen.sdk.android.webview.ui.WebViewActivity
import sysinfo.IntentSupport
import logging.LogUtils

internal class WebViewChromeClient(private val activity: WebViewActivity) : WebChromeClientListener {

    private fun launchChooser(intent: Intent, function: (Array<Uri>?) -> Unit) {
        if (IntentSupport.canHandle(intent)) {
            FileChooserResultHandler(activity, intent, function).launch()
        } else {
            LogUtils.warn("Cannot open file chooser")
            function(null)
        }
    }

    /**
     * A null callback drops the result.
     */
    private fun deliverUris(callback: ValueCallback<Array<Uri>>?, uris: Array<Uri>?) {
        callback?.onReceiveValue(uris)
    }


    override fun onPermissionRequest(request: PermissionRequest) {
        super.onPermissionRequest(request)
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        super.onPermissionRequestCanceled(request)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ): Boolean {
        val intent = fileChooserParams.createIntent()!!
        launchChooser(intent) { uris ->
            deliverUris(
                callback = filePathCallback,
                uris = uris
            )
        }
        // Returning true tells WebView that this client owns the callback. The callback is
        // answered later, either from the result handler or from the null path.
        return true
    }
}
