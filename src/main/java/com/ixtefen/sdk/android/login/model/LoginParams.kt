/*
 * Parcelable login parameters that hold only a platform type.
 */
package com.ixtefen.sdk.android.login.model

import android.os.Parcel
import android.os.Parcelable

open class LoginParams(open val platformType: Int) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(platformType)
    }

    override fun describeContents(): Int = 0

    /**
     * Reads back exactly the single int that writeToParcel writes; LoginBindParams has its own
     * creator for its extra field.
     */
    companion object CREATOR : Parcelable.Creator<LoginParams> {
        override fun createFromParcel(parcel: Parcel): LoginParams {
            return LoginParams(
                parcel.readInt(),
            )
        }

        override fun newArray(size: Int): Array<LoginParams?> {
            return arrayOfNulls(size)
        }
    }
}
