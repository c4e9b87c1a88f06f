/*
 * Gson body for registering a guest account from a password alone; client type, app id, source and
 * redirect URI default to fixed or app-level values.
 */
package com.ixtefen.sdk.android.login.guest.api

import session.SessionDefaults
import com.google.gson.annotations.SerializedName
import config.AppIdProvider

internal class GuestRegisterRequest(
    @SerializedName("password")
    private val password: String,
    @SerializedName("client_type")
    private val clientType: Int = 2,
    @SerializedName("app_id")
    private val appId: Int = AppIdProvider.appId(),
    @SerializedName("source")
    private val source: Int = AppIdProvider.sourceId(),
    @SerializedName("redirect_uri")
    private val redirectUri: String = SessionDefaults.redirectUri()
)
