/*
 * Declares the Retrofit endpoints for token refresh, token inspection, logout and login platforms.
 * The companion wraps each call in safeApiCall, so callers receive a ShareResult. Each companion
 * call builds a service from the OAuth Retrofit instance and sends the request with app_id filled
 * in by default. It then unwraps the body through ResponseValidator. getTokenPaths returns two of
 * these paths as plain strings, which must stay equal to the annotations on the matching methods.
 */
package login.remote

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import result.ShareResult
import result.safeApiCall
import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginPlatformResponse
import com.ixtefen.sdk.android.model.DataResponse
import app.response.DefaultResponseHandler
import app.response.ResponseValidator
import retrofit2.Response
import config.AppIdProvider

/**
 * Retrofit API for the OAuth token, logout and login platform endpoints.
 */
internal interface OAuthApi {

    companion object {
        private fun createApi(): OAuthApi {
            // A new service proxy is built on every call, and nothing is cached here.
            return RetrofitFactory.oauthRetrofitFor(ModuleType.OAUTH)
                .create(OAuthApi::class.java)
        }

        suspend fun fetchLoginPlatforms(): ShareResult<List<Int>> {
            val result = safeApiCall {
                // The DataResponse wrapper is stripped by the envelope handler.
                ResponseValidator.validate(createApi().getLoginPlatforms(), DefaultResponseHandler, null)
            }
            // Success keeps only the platforms list. A Failure is rewrapped with the same error so
            // its type matches List<Int>.
            return when (result) {
                is ShareResult.Success -> ShareResult.Success(result.value.platforms)
                is ShareResult.Failure -> ShareResult.Failure(result.error)
            }
        }

        suspend fun inspectToken(
            token: String
        ): ShareResult<AuthTokenResponse> {
            // The identity mapper returns the AuthTokenResponse body unchanged.
            return safeApiCall {
                with(ResponseValidator) {
                    createApi()
                        .inspectToken(token = token)
                        .extractBody({ it }, null)
                }
            }
        }

        suspend fun logout(
            accessToken: String,
            refreshToken: String
        ): ShareResult<Unit> {
            val result = safeApiCall {
                with(ResponseValidator) {
                    createApi()
                        .logout(
                            accessToken = accessToken,
                            refreshToken = refreshToken
                        )
                        .extractBody({ body ->
                            body
                        }, null)
                }
            }
            // The Unit body is dropped and any Success becomes ShareResult.success(). A Failure
            // already has the Unit type, so it is returned as is.
            return when (result) {
                is ShareResult.Success -> ShareResult.success()
                is ShareResult.Failure -> result
            }
        }

        suspend fun refreshToken(refreshToken: String): ShareResult<AuthTokenResponse> {
            return safeApiCall {
                with(ResponseValidator) {
                    createApi()
                        .refreshToken(refreshToken = refreshToken)
                        .extractBody({ it }, null)
                }
            }
        }

        /**
         * These strings must match the refresh and inspect annotations below. The logout and
         * platforms paths are not in this list.
         */
        fun getTokenPaths(): List<String> {
            return listOf(
                "/oauth/token/refresh",
                "/oauth/token/inspect"
            )
        }
    }

    // OAuth Endpoints for Token / Session Management
    @FormUrlEncoded
    @POST("/oauth/token/refresh")
    suspend fun refreshToken(
        @Field("app_id") appId: Int = AppIdProvider.appId(),
        @Field("refresh_token") refreshToken: String,
        @Field("grant_type") grantType: String = "refresh_token",
    ): Response<AuthTokenResponse>

    /**
     * Sends app_id and token in the query string. The default app_id is read from AppIdProvider
     * each time the method is called without one.
     */
    @GET("/oauth/token/inspect")
    suspend fun inspectToken(
        @Query("app_id") appId: Int = AppIdProvider.appId(),
        @Query("token") token: String
    ): Response<AuthTokenResponse>

    /**
     * Logout is a GET that carries both tokens in the query string, and its response is typed as
     * Unit.
     */
    @GET("/oauth/logout")
    suspend fun logout(
        @Query("app_id") appId: Int = AppIdProvider.appId(),
        @Query("access_token") accessToken: String,
        @Query("refresh_token") refreshToken: String
    ): Response<Unit>

    /**
     * The platforms come wrapped in DataResponse, and fetchLoginPlatforms strips that wrapper
     * through the validator.
     */
    @GET("/api/v1/login/platforms")
    suspend fun getLoginPlatforms(
        @Query("app_id") appId: Int = AppIdProvider.appId(),
    ): Response<DataResponse<LoginPlatformResponse>>
}
