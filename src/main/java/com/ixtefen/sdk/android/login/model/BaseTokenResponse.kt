package com.ixtefen.sdk.android.login.model

import s5.c_2

open class BaseTokenResponse {

    @c_2(value = "open_id")
    var openId: String = ""

    @c_2(value = "access_token")
    var accessToken: String = ""

    @c_2(value = "platform")
    var platform: Int = 0

    @c_2(value = "main_active_platform")
    var primaryPlatform: Int = 0

    @c_2(value = "create_time")
    var createTimestamp: Long = 0

    /**
     * Seconds; 0 leaves the resulting LoginToken invalid, since isValid needs a positive expiry.
     */
    @c_2(value = "expiry_time")
    var expiryTimeInSeconds: Long = 0
}
