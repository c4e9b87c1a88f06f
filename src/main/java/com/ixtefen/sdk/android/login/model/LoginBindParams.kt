/*
 * Parcelable login parameters that pair the platform type with a login scenario.
 */
package com.ixtefen.sdk.android.login.model

import android.os.Parcel
import android.os.Parcelable
import login.remote.LoginScenario

data class LoginBindParams(
    override val platformType: Int,
    override val loginScenario: LoginScenario,
) : LoginParams(platformType), LoginScenarioCarrier {
    /**
     * Writes the platform int before the scenario; createFromParcel must read them back in this
     * same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(platformType)
        loginScenario.writeToParcel(dest, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LoginBindParams> {
        /**
         * Reads the int first, then lets LoginScenario.CREATOR read its own data from the rest of
         * the parcel.
         */
        override fun createFromParcel(parcel: Parcel): LoginBindParams {
            return LoginBindParams(
                parcel.readInt(),
                LoginScenario.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<LoginBindParams?> {
            return arrayOfNulls(size)
        }
    }
}
