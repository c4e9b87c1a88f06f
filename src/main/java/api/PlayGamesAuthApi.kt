/*
 * Sends a Play Games server auth code to the OAuth host as a form POST and returns the token
 * response as a result. login builds a fresh API on every call from the OAuth-preferring Retrofit
 * factory. extractBody then turns the HTTP response into that result.
 */
package api

import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import app.response.ResponseValidator
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import config.AppIdProvider
import result.ShareResult
import result.safeApiCall
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Exchanges a Play Games server auth code for the SDK's token.
 */
interface PlayGamesAuthApi {

    companion object {
        /**
         * Uses oauthRetrofitFor, so a configured OAuth host wins over the module's domain. If
         * neither host exists, building throws IllegalStateException here.
         */
        private fun createApi(): PlayGamesAuthApi =
            RetrofitFactory.oauthRetrofitFor(ModuleType.OAUTH).create(PlayGamesAuthApi::class.java)

        /**
         * isInitLoginRequest is sent as force_refresh: 1 for true, 0 for false.
         */
        suspend fun login(token: String, isInitLoginRequest: Boolean, scenario: String): ShareResult<AuthTokenResponse> =
            safeApiCall {
                // with(ResponseValidator) brings extractBody into scope. The whole body is the
                // success value, and because the default is null, a failed or empty response
                // becomes SERVER_ERROR.
                with(ResponseValidator) {
                    createApi().fetchAuthToken(code = token, forceRefresh = if (isInitLoginRequest) 1 else 0, scenario = scenario)
                        .extractBody({ it }, null)
                }
            }
    }

    /**
     * The leading slash makes Retrofit resolve the path against the host root, dropping any path
     * in the base URL. The app_id default is evaluated on every call.
     */
    @FormUrlEncoded
    @POST("/oauth/pgs/token")
    suspend fun fetchAuthToken(
        @Field("app_id") appId: Int = AppIdProvider.appId(),
        @Field("server_auth_code") code: String,
        @Field("force_refresh") forceRefresh: Int,
        @Field("login_scenario") scenario: String,
    ): Response<AuthTokenResponse>
}
