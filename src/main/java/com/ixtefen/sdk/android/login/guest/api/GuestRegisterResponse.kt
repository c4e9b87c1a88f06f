/*
 * Gson target for the guest registration reply. Its uid is read through ULongJsonAdapter and stays
 * empty if the field is absent.
 */
package com.ixtefen.sdk.android.login.guest.api

import com.ixtefen.sdk.android.gson.ULongJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

internal class GuestRegisterResponse {

    @SerializedName("uid")
    @JsonAdapter(ULongJsonAdapter::class)
    var uid: String = ""
        private set
}
