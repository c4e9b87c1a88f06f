/*
 * Gson request body for a username and password login. Default values fill in source, client type,
 * response type, scenario and app id, so callers pass only name and password.
 */
package com.ixtefen.sdk.android.login.ui.model

import login.remote.LoginScenario
import com.google.gson.annotations.SerializedName
import config.AppIdProvider

/**
 * Defaults that call AppIdProvider are evaluated each time an instance is built, not once.
 */
internal class UsernamePwdLoginRequest(
    @SerializedName("source")
    val source: Int = AppIdProvider.sourceId(),

    @SerializedName("client_type")
    val clientType: Int = 2,

    @SerializedName("response_type")
    val responseType: String = "token",

    @SerializedName("login_scenario")
    val scenario: String = LoginScenario.NORMAL.scenario,

    @SerializedName("app_id")
    val appId: Int = AppIdProvider.appId(),

    @SerializedName("name")
    val name: String,

    @SerializedName("password")
    val password: String
)
