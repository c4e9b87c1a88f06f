/*
 * Login parameters for the web flow, adding an optional page title to the platform type. They are
 * written to a parcel as the title, then the platform type, and Creator reads them back in that
 * same order into a new instance.
 */
package com.ixtefen.sdk.android.login.web.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.model.LoginParams

open class WebLoginParams @JvmOverloads constructor(
    open val pageTitle: String? = null,
    override val platformType: Int
) : LoginParams(platformType) {

    /**
     * Writes only these two fields; the order must match createFromParcel, which reads a string
     * and then an int.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pageTitle)
        dest.writeInt(platformType)
    }

    class Creator : Parcelable.Creator<WebLoginParams> {
        override fun createFromParcel(parcel: Parcel): WebLoginParams {
            // The arguments are read in constructor order, so the title comes first and may be
            // null.
            return WebLoginParams(
                parcel.readString(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<WebLoginParams?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebLoginParams> = Creator()
    }
}
