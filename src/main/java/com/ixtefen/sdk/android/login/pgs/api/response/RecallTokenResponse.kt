/*
 * Gson model for a recall token reply that adds login platform and uid to BaseTokenResponse. uid
 * goes through ULongJsonAdapter but is kept as a String. isValid logs the fields with the access
 * token masked before checking them.
 */
package com.ixtefen.sdk.android.login.pgs.api.response

import logging.LogUtils

import com.ixtefen.sdk.android.gson.ULongJsonAdapter
import com.ixtefen.sdk.android.login.model.BaseTokenResponse

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class RecallTokenResponse : BaseTokenResponse() {

    @SerializedName("login_platform")
    private var loginPlatform: Int = 0

    @JsonAdapter(ULongJsonAdapter::class)
    @SerializedName("uid")
    private var uid: String = ""

    fun getLoginPlatform(): Int = loginPlatform

    fun getUid(): String = uid

    fun isValid(): Boolean {
        // The access token itself is masked so it never reaches the log
        LogUtils.debug("checking recall token response, RecallTokenResponse(platform=$platform, accessToken="
                + (if (accessToken.isEmpty()) "''" else "'***'") + ", primaryPlatform=$primaryPlatform, loginPlatform=$loginPlatform"
                + ")")
        // Zero is the unset default, so a missing platform field fails the check.
        return platform != 0 && primaryPlatform != 0 && loginPlatform != 0
                && accessToken.isNotEmpty()
    }
}
