/*
 * Gson response body for registration, holding only the new account's uid.
 */
package com.ixtefen.sdk.android.login.ui.model

import com.ixtefen.sdk.android.gson.ULongJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

internal class UsernamePwdRegisterResponse {
    /**
     * The JSON value is converted by ULongJsonAdapter into a String, and the field stays empty
     * when the key is absent.
     */
    @SerializedName("sgs_uid")
    @JsonAdapter(ULongJsonAdapter::class)
    var uid: String = ""
}
