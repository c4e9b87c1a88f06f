/*
 * Makes two OAuth calls, the binding info lookup and the guest token exchange, each through a
 * Retrofit proxy built anew per call. The companion wraps each call in safeApiCall, so a thrown
 * exception comes back as a failure. ResponseValidator turns the Retrofit Response into that
 * result.
 */
package repository

import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import com.ixtefen.sdk.android.bind.api.ExchangeGuestTokenRequestParam
import com.ixtefen.sdk.android.bind.model.BindPlatformInfoResponse
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import config.AppIdProvider
import result.ShareResult
import result.safeApiCall
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import app.response.ResponseValidator

/**
 * Retrofit API for the account binding info and the guest token exchange after a guest swap.
 */
internal interface BindApi {

    companion object {
        private fun createApi(): BindApi =
            RetrofitFactory.oauthRetrofitFor(ModuleType.OAUTH).create(BindApi::class.java)

        suspend fun fetchBindingInfo(accessToken: String): ShareResult<BindPlatformInfoResponse> = safeApiCall {
            with(ResponseValidator) { createApi().getBindingInfo(accessToken = accessToken).extractBody({ it }, null) }
        }

        suspend fun exchangeGuestToken(param: ExchangeGuestTokenRequestParam): ShareResult<AuthTokenResponse> = safeApiCall {
            with(ResponseValidator) { createApi().exchangeGuestToken(param).extractBody({ it }, null) }
        }
    }

    /**
     * The app id query parameter defaults to AppIdProvider's value, read on each call; the access
     * token goes in the query string.
     */
    @GET("/oauth/bind/info")
    suspend fun getBindingInfo(
        @Query("app_id") appId: Int = AppIdProvider.appId(),
        @Query("access_token") accessToken: String,
    ): Response<BindPlatformInfoResponse>

    /**
     * The exchange parameters are sent as the request body.
     */
    @POST("/oauth/guest/token/exchange")
    suspend fun exchangeGuestToken(@Body param: ExchangeGuestTokenRequestParam): Response<AuthTokenResponse>
}
