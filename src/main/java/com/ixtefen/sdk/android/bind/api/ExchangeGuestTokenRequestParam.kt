/*
 * Gson request body for a guest token exchange. Each new instance fills app_id from AppIdProvider.
 */
package com.ixtefen.sdk.android.bind.api

import com.google.gson.annotations.SerializedName
import config.AppIdProvider

class ExchangeGuestTokenRequestParam(
    @SerializedName("open_id") private val openId: String,
    @SerializedName("access_token") private val accessToken: String,
) {
    @SerializedName("app_id")
    private val appId: String = AppIdProvider.getAppId()
}
