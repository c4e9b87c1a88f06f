package com.ixtefen.sdk.android.login.model

import s5.c_2

class AuthTokenResponse : BaseTokenResponse() {

    /**
     * A non-empty value makes toAuthToken return a Failure instead of a token.
     */
    @c_2(value = "error")
    var error: String? = null

    @c_2(value = "refresh_expiry_time")
    var refreshExpiryTimeInSeconds: Long = 0L

    @c_2(value = "refresh_token")
    var refreshToken: String? = null
}
