/*
 * Calls the two guest OAuth endpoints. Each companion function builds a Retrofit proxy, makes the
 * request and returns the body through ResponseValidator.extractBody inside safeApiCall, which
 * yields a ShareResult.
 */
package com.ixtefen.sdk.android.login.guest.api

import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import result.ShareResult
import result.safeApiCall
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import app.response.ResponseValidator

/**
 * Retrofit API for creating a guest account and granting it a token.
 */
internal interface GuestApi {

    companion object {
        /**
         * Nothing is cached, so every call creates a new proxy from the OAUTH module's Retrofit.
         */
        private fun createApi(): GuestApi =
            RetrofitFactory.oauthRetrofitFor(ModuleType.OAUTH).create(GuestApi::class.java)

        suspend fun register(request: GuestRegisterRequest): ShareResult<GuestRegisterResponse> = safeApiCall {
            with(ResponseValidator) { createApi().register(request).extractBody({ it }, null) }
        }

        suspend fun grant(request: GuestGrantRequest): ShareResult<AuthTokenResponse> = safeApiCall {
            with(ResponseValidator) { createApi().grant(request).extractBody({ it }, null) }
        }
    }

    /**
     * The leading slash makes Retrofit resolve the path from the host root, ignoring any path in
     * the base URL.
     */
    @POST("/oauth/guest/register")
    suspend fun register(@Body request: GuestRegisterRequest): Response<GuestRegisterResponse>

    @POST("/oauth/guest/token/grant")
    suspend fun grant(@Body request: GuestGrantRequest): Response<AuthTokenResponse>
}
