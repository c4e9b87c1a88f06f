/*
 * Gson base for token replies. Keys missing from the JSON keep the defaults, which are empty
 * strings and zeros.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName

open class BaseTokenResponse {

    @SerializedName(value = "open_id")
    var openId: String = ""

    @SerializedName(value = "access_token")
    var accessToken: String = ""

    @SerializedName(value = "platform")
    var platform: Int = 0

    @SerializedName(value = "main_active_platform")
    var primaryPlatform: Int = 0

    @SerializedName(value = "create_time")
    var createTimestamp: Long = 0

    /**
     * Seconds, copied as is into AuthToken, where a value of zero makes isValid false.
     */
    @SerializedName(value = "expiry_time")
    var expiryTimeInSeconds: Long = 0
}
