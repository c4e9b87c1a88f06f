/*
 * Posts a platform access token to the OAuth token endpoint and returns the parsed token response
 * as a ShareResult. The companion builds a fresh Retrofit proxy on every call and runs the request
 * inside safeApiCall, so a thrown exception comes back as a failure. ResponseValidator turns the
 * Retrofit Response into that result.
 */
package login.api

import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import config.AppIdProvider
import result.ShareResult
import result.safeApiCall
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import app.response.ResponseValidator

/**
 * Exchanges a Facebook access token for the SDK's token.
 */
internal interface AuthApi {

    companion object {
        private fun createApi(): AuthApi =
            RetrofitFactory.oauthRetrofitFor(ModuleType.OAUTH).create(AuthApi::class.java)

        suspend fun fetchAuthToken(token: String, forceRefresh: Boolean, scenario: String): ShareResult<AuthTokenResponse> =
            safeApiCall {
                with(ResponseValidator) {
                    // forceRefresh is sent as form field 1 or 0, and appId keeps its default,
                    // which is read from AppIdProvider on each call.
                    createApi().fetchAuthToken(token = token, forceRefresh = if (forceRefresh) 1 else 0, scenario = scenario)
                        .extractBody({ it }, null)
                }
            }
    }

    @FormUrlEncoded
    @POST("/oauth/facebook/token")
    suspend fun fetchAuthToken(
        @Field("app_id") appId: Int = AppIdProvider.appId(),
        @Field("facebook_access_token") token: String,
        @Field("force_refresh") forceRefresh: Int,
        @Field("login_scenario") scenario: String,
    ): Response<AuthTokenResponse>
}
