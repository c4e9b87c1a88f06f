/*
 * Gson request body for granting a token to a guest account. Only uid and password must be given;
 * the other fields default to fixed values or to the app's client id, secret, source and redirect
 * URI.
 */
package com.ixtefen.sdk.android.login.guest.api

import session.SessionDefaults
import com.google.gson.annotations.SerializedName
import config.AppIdProvider

/**
 * Defaults are evaluated on each construction, so every new request picks up the current values
 * from AppIdProvider and SessionDefaults.
 */
internal class GuestGrantRequest(
    @SerializedName("uid")
    private val uid: ULong,
    @SerializedName("password")
    private val password: String,
    @SerializedName("response_type")
    private val responseType: String = "token",
    @SerializedName("client_type")
    private val clientType: Int = 2,
    @SerializedName("client_id")
    private val clientId: String = AppIdProvider.clientId(),
    @SerializedName("client_secret")
    private val clientSecret: String = AppIdProvider.clientSecret(),
    @SerializedName("source")
    private val source: Int = AppIdProvider.sourceId(),
    @SerializedName("redirect_uri")
    private val redirectUri: String = SessionDefaults.redirectUri()
)
