package login.remote

import a7.c_2
import a7.e_2
import a7.f_2
import a7.o_2
import a7.t_2
import apidata.unwrapData
import apiresult.ShareResult
import apiresult.safeApiCall
import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginPlatformResponse
import com.ixtefen.sdk.android.model.DataResponse
import validation.ResponseValidator
import Y6.G_2
import config.AppIdProvider

/**
 * Retrofit API for the OAuth token, logout and login platform endpoints.
 */
internal interface OAuthApi {

    companion object {
        /**
         * Builds a new API instance on every call; nothing is cached.
         */
        private fun createApi(): OAuthApi {
            // Uses the OAuth-specific Retrofit for ModuleType.OAUTH, not the common retrofitFor
            // used by other APIs.
            return RetrofitFactory.oauthRetrofitFor(ModuleType.OAUTH)
                .create(OAuthApi::class.java)
        }

        suspend fun fetchLoginPlatforms(): ShareResult<List<Int>> {
            val result = safeApiCall {
                with(ResponseValidator) {
                    // The body is kept as-is; unwrapData then strips the DataResponse wrapper.
                    createApi().getLoginPlatforms().extractBody({ it }, null)
                }
            }.unwrapData()
            // A success is reduced to its platform list. A failure is passed through unchanged.
            return when (result) {
                is ShareResult.Success -> ShareResult.Success(result.value.platforms)
                is ShareResult.Failure -> result
            }
        }

        suspend fun inspectToken(
            token: String
        ): ShareResult<AuthTokenResponse> {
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
            // The logout body is discarded, so any successful call becomes an empty Unit success.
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
         * These must match the refresh and inspect paths declared below. Change both together.
         */
        fun getTokenPaths(): List<String> {
            return listOf(
                "/oauth/token/refresh",
                "/oauth/token/inspect"
            )
        }
    }

    // OAuth Endpoints for Token / Session Management
    @e_2
    @o_2("/oauth/token/refresh")
    suspend fun refreshToken(
        @c_2("app_id") appId: Int = AppIdProvider.appId(),
        @c_2("refresh_token") refreshToken: String,
        @c_2("grant_type") grantType: String = "refresh_token",
    ): G_2<AuthTokenResponse>

    /**
     * app_id defaults to AppIdProvider.appId(), evaluated on each call, so callers normally omit
     * it.
     */
    @f_2("/oauth/token/inspect")
    suspend fun inspectToken(
        @t_2("app_id") appId: Int = AppIdProvider.appId(),
        @t_2("token") token: String
    ): G_2<AuthTokenResponse>

    @f_2("/oauth/logout")
    suspend fun logout(
        @t_2("app_id") appId: Int = AppIdProvider.appId(),
        @t_2("access_token") accessToken: String,
        @t_2("refresh_token") refreshToken: String
    ): G_2<Unit>

    @f_2("/api/v1/login/platforms")
    suspend fun getLoginPlatforms(
        @t_2("app_id") appId: Int = AppIdProvider.appId(),
    ): G_2<DataResponse<LoginPlatformResponse>>
}
