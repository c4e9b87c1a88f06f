package com.ixtefen.sdk.android.webview.model

import android.os.Parcel
import android.os.Parcelable
import android.view.WindowInsetsController
import androidx.core.view.WindowInsetsControllerCompat
import core.BuildUtils

class WebViewFullscreenParams @JvmOverloads constructor(
        /** True to display the navigation bar over the WebView */
        val overlayNavigationBar: Boolean = false,
        /** Indicates whether the navigation icon in the action bar should displayed.  */
        val shouldDisplayNavigationIcon: Boolean = true,
        /** The configuration when the system bars are hidden. */
        val systemBarConfig: SystemBarConfig = SystemBarConfig(),
        override val zoomByGesture: Boolean = true,
        override val supportCookie: Boolean = true,
        override val autoPlayMedia: Boolean = true,
        /**The layout of the navigation bar is horizontal or vertical.*/
        val horizontalNavigationBar: Boolean = true

) : WebViewParams(zoomByGesture, supportCookie,false, autoPlayMedia), Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebViewFullscreenParams> = Creator()
    }

    class Creator : Parcelable.Creator<WebViewFullscreenParams> {

        override fun createFromParcel(parcel: Parcel): WebViewFullscreenParams {
            // Reads in exactly the order writeToParcel writes: two flags, the nested
            // SystemBarConfig, then four flags. A change to one side must be mirrored in the
            // other.
            return WebViewFullscreenParams(parcel.readInt() != 0,
                    parcel.readInt() != 0, SystemBarConfig.CREATOR.createFromParcel(parcel),parcel.readInt() != 0,parcel.readInt() != 0, parcel.readInt() != 0,parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<WebViewFullscreenParams?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Booleans are written as ints, 1 for true and 0 for false, and any nonzero value reads back
     * as true. deferredDisplay is not written because this class always passes false for it.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (overlayNavigationBar) 1 else 0)
        dest.writeInt(if (shouldDisplayNavigationIcon) 1 else 0)
        // The nested config writes inline into the same parcel, so its fields sit between
        // shouldDisplayNavigationIcon and zoomByGesture.
        systemBarConfig.writeToParcel(dest, flags)
        dest.writeInt(if (zoomByGesture) 1 else 0)
        dest.writeInt(if (supportCookie) 1 else 0)
        dest.writeInt(if (autoPlayMedia) 1 else 0)
        dest.writeInt(if (horizontalNavigationBar) 1 else 0)
    }

    /**
     * The [behavior] property defines whether the system bars changing behavior when
     * swiping from the edge of the screen.
     */
    enum class SystemBarBehavior(val value: Int) {
        /* The bars are shown by touch; the value used depends on the platform version check. */
        SHOW_BARS_BY_TOUCH(if (BuildUtils.ShareVersionCheck.apiLevel() >= 31)
            WindowInsetsController.BEHAVIOR_DEFAULT
        else
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH),
        /* The status bar or the navigation bar will be translucent after swiping and show. */
        SHOW_BARS_BY_SWIPE(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE),
        /* The status bar or the navigation bar will be translucent and overlapping on the content
         * after swiping and show. But it belongs to transient bars and the bars will hide by self. */
        SHOW_TRANSIENT_BARS_BY_SWIPE(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
    }

    /**
     * The configurations applied to the system bar when the system bars are hidden. It can hide the
     * status bar and the navigation bar at the same time. The layout will change when the visibility
     * of the system bar is changed.
     */
    class SystemBarConfig @JvmOverloads constructor(
            val hideStatusBar: Boolean = false,
            val hideNavigationBar: Boolean = false,
            val behavior: SystemBarBehavior = SystemBarBehavior.SHOW_TRANSIENT_BARS_BY_SWIPE
    ): Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SystemBarConfig> = Creator()
        }

        class Creator : Parcelable.Creator<SystemBarConfig> {

            override fun createFromParcel(parcel: Parcel): SystemBarConfig {
                // valueOf expects the enum name written by writeToParcel. A null string throws
                // NullPointerException and an unknown name throws IllegalArgumentException.
                return SystemBarConfig(parcel.readInt() != 0, parcel.readInt() != 0,
                        SystemBarBehavior.valueOf(parcel.readString()!!))
            }

            override fun newArray(size: Int): Array<SystemBarConfig?> {
                return arrayOfNulls(size)
            }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (hideStatusBar) 1 else 0)
            dest.writeInt(if (hideNavigationBar) 1 else 0)
            // Stored by name, not by value or ordinal, so renaming a constant changes what is
            // written and what valueOf accepts.
            dest.writeString(behavior.name)
        }
    }
}
