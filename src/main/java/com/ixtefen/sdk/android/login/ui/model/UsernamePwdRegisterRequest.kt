/*
 * Gson request body for registering a username and password; the app id and memo come from
 * defaults.
 */
package com.ixtefen.sdk.android.login.ui.model

import com.google.gson.annotations.SerializedName
import config.AppIdProvider

internal class UsernamePwdRegisterRequest(
    @SerializedName("app_id")
    val appId: Int = AppIdProvider.appId(),

    @SerializedName("name")
    val name: String,

    @SerializedName("password")
    val password: String,

    @SerializedName("memo")
    val memo: String = "MSDK"
)
