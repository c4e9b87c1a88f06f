/*
 * Posts a form to the server recommendation endpoint and returns the parsed response as a
 * ShareResult. fetchRecommendedServer takes the request fields from the auth token, the uid and
 * the locale. App id, client type and source come from defaults on the Retrofit method.
 */
package login.remote

import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import result.ShareResult
import result.safeApiCall
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.RecommendedServerResponse
import app.response.ResponseValidator
import retrofit2.Response
import config.AppIdProvider
import config.LocaleProvider
import java.util.Locale

/**
 * Retrofit API for fetching the recommended server.
 *
 * URL: POST /api/msdk/v2/info/server/recommendation
 */
internal interface ServerRecommendationApi {

    companion object {
        private fun createApi(): ServerRecommendationApi {
            // Uses the COMMON module's Retrofit instance, not the OAuth one that the token
            // endpoints use.
            return RetrofitFactory.retrofitFor(ModuleType.COMMON)
                .create(ServerRecommendationApi::class.java)
        }

        suspend fun fetchRecommendedServer(authToken: AuthToken, uid: String?, locale: Locale): ShareResult<RecommendedServerResponse> {
            return safeApiCall {
                with(ResponseValidator) {
                    // The platform is sent as the text of originalPlatform, and a null openId
                    // becomes an empty string. A null uid is left out of the form by Retrofit.
                    createApi()
                        .getRecommendedServer(
                            platform = authToken.originalPlatform.toString(),
                            uid = uid,
                            accessToken = authToken.accessToken,
                            locale = LocaleProvider.localeTag(locale),
                            openId = authToken.openId ?: ""
                        )
                        .extractBody({ it }, null)
                }
            }
        }
    }

    /**
     * app_id and source default to AppIdProvider values read at call time, source as text, and
     * client_type defaults to 2.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/info/server/recommendation")
    suspend fun getRecommendedServer(
        @Field("platform") platform: String,
        @Field("uid") uid: String?,
        @Field("access_token") accessToken: String,
        @Field("locale") locale: String,
        @Field("open_id") openId: String,
        @Field("app_id") appId: String = AppIdProvider.getAppId(),
        @Field("client_type") clientType: String = "2",
        @Field("source") source: String = AppIdProvider.sourceId().toString(),
    ): Response<RecommendedServerResponse>
}
