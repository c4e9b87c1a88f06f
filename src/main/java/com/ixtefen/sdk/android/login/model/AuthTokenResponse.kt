/*
 * Gson model of a token reply that adds an error message and refresh-token data to the base
 * fields.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName

class AuthTokenResponse : BaseTokenResponse() {

    @SerializedName(value = "error")
    var error: String? = null

    @SerializedName(value = "refresh_expiry_time")
    var refreshExpiryTimeInSeconds: Long = 0L

    @SerializedName(value = "refresh_token")
    var refreshToken: String? = null
}
