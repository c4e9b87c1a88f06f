/*
 * Gson reply listing platform ids; an absent key leaves the list empty.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName

class LoginPlatformResponse {

    @SerializedName(value = "platforms")
    var platforms: List<Int> = emptyList()
}
