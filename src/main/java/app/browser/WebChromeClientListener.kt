/*
 * Host callbacks for web chrome events. The permission hooks default to no-ops, while
 * onShowFileChooser must be implemented and returns whether it will invoke the callback.
 */
package app.browser

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

interface WebChromeClientListener {

    fun onPermissionRequest(request: PermissionRequest) {

    }

    fun onPermissionRequestCanceled(request: PermissionRequest) {

    }

    fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams): Boolean

}
