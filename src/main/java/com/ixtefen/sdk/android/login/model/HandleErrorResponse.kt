/*
 * Gson base for replies with an error string, read through TokenErrorTypeAdapter; the string stays
 * empty when the key is absent.
 */
package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.login.api.TokenErrorTypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

open class HandleErrorResponse {

    @JsonAdapter(TokenErrorTypeAdapter::class)
    @SerializedName(value = "error")
    var error: String = ""
}
