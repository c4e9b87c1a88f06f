/*
 * Wraps another LoginParams as a Parcelable that reuses its platform type. Only the inner object
 * is written to the parcel, and Creator rebuilds the wrapper by reading it back.
 */
package com.ixtefen.sdk.android.login.model

import android.os.Parcel
import android.os.Parcelable

open class WrappedLoginParams(open val loginParams: LoginParams) : LoginParams(loginParams.platformType) {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(loginParams, flags)
    }

    class Creator : Parcelable.Creator<WrappedLoginParams> {
        /**
         * Reading must mirror writeToParcel: exactly one nested Parcelable.
         */
        override fun createFromParcel(parcel: Parcel) =
            WrappedLoginParams(parcel.readParcelable<LoginParams>(WrappedLoginParams::class.java.classLoader) as LoginParams)
        override fun newArray(size: Int) = arrayOfNulls<WrappedLoginParams>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WrappedLoginParams> = Creator()
    }
}
