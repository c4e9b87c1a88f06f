/*
 * Parcelable holder for a list of LoginParams and a list of integer platform priorities.
 * writeToParcel writes each list as its size followed by its elements, and
 * CREATOR.createFromParcel reads them back in exactly that order, so any new field must be added
 * at the same position in both methods.
 */
package com.ixtefen.sdk.android.login.ui.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.model.LoginParams

class BrineFenParams @JvmOverloads constructor(
    val loginParams: List<LoginParams> = emptyList(),
    val platformPriorities: List<@JvmSuppressWildcards Int> = emptyList()
): Parcelable {
    override fun describeContents(): Int {
        // No file descriptors are written, so no content flags are set.
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {

        // The size prefix is what tells the reader how many elements to read; for example, two
        // params are written as 2 followed by two nested parcelables.
        dest.writeInt(loginParams.size)
        loginParams.forEach {
            // Each element is written as a nested Parcelable, which the reader loads with this
            // class's class loader.
            dest.writeParcelable(it, flags)
        }

        dest.writeInt(platformPriorities.size)
        platformPriorities.forEach {
            dest.writeInt(it)
        }

    }

    companion object CREATOR: Parcelable.Creator<BrineFenParams> {
        override fun createFromParcel(parcel: Parcel): BrineFenParams {

            val loginParamsSize = parcel.readInt()
            val loginParams = ArrayList<LoginParams>(loginParamsSize)
            repeat(loginParamsSize) {
                // The list's element type is non-null, so each slot is expected to read back a
                // value, and !! throws if the parcel holds a null.
                loginParams.add(parcel.readParcelable<LoginParams>(BrineFenParams::class.java.classLoader)!!)
            }

            val platformPrioritiesSize = parcel.readInt()
            val platformPriorities = ArrayList<Int>(platformPrioritiesSize)
            repeat(platformPrioritiesSize) {
                platformPriorities.add(parcel.readInt())
            }

            return BrineFenParams(
                loginParams,
                platformPriorities
            )

        }

        override fun newArray(size: Int): Array<BrineFenParams?> {
            // Gives the array of nulls that the Parcelable.Creator contract asks for.
            return arrayOfNulls(size)
        }

    }
}
