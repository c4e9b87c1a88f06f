/*
 * Holds the WebView display options, pushes them onto a WebView through applyTo, and flattens them
 * to and from a Parcel as four ints, which the Creator reads back in the same order that
 * writeToParcel writes them.
 */
package com.ixtefen.sdk.android.webview.model

import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import zoom.ZoomSettings
import app.support.WebViewSettings

/**
 * Customization for the WebView display
 */
open class WebViewParams @JvmOverloads constructor(
    /** True to enable browser-like zoom controls */
    open val zoomByGesture: Boolean = false,
    /** True to enable cookie */
    open val supportCookie : Boolean = true,
    /** Whether the WebView is hidden at first */
    val deferredDisplay: Boolean = false,

    open val autoPlayMedia:Boolean = true): Parcelable {

    /**
     * Sends supportCookie to both a global setting and a per-WebView setting, then applies zoom
     * and media playback to the given view.
     */
    internal fun applyTo(webView: WebView) {
        WebViewSettings.setGlobalEnabled(supportCookie)
        WebViewSettings.setEnabledFor(webView, supportCookie)
        ZoomSettings.applyZoomByGesture(webView, zoomByGesture)
        // Inverted so that autoPlayMedia true lets media play without a user gesture.
        webView.settings.mediaPlaybackRequiresUserGesture = !autoPlayMedia
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebViewParams> = Creator()
    }

    class Creator : Parcelable.Creator<WebViewParams> {

        override fun createFromParcel(parcel: Parcel): WebViewParams {
            // Any nonzero int becomes true; argument order must match writeToParcel.
            val params = WebViewParams( parcel.readInt() != 0,
                parcel.readInt() != 0,parcel.readInt() != 0, parcel.readInt() != 0)
            return params
        }

        override fun newArray(size: Int): Array<WebViewParams?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Writes each flag as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (zoomByGesture) 1 else 0)
        dest.writeInt(if (supportCookie) 1 else 0)
        dest.writeInt(if (deferredDisplay) 1 else 0)
        dest.writeInt(if (autoPlayMedia) 1 else 0)
    }
}
