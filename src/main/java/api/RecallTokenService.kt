/*
 * Saves and looks up Play Games recall tokens on the common module's server. saveToken posts an
 * access token with its recall id, and queryTokens fetches every token stored under a recall id.
 * Both build the service anew and map the HTTP response through extractBody.
 */
package api

import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import app.response.ResponseValidator.extractBody
import com.ixtefen.sdk.android.login.pgs.api.response.RecallTokenResponse
import com.ixtefen.sdk.android.login.pgs.model.RetrieveTokenResponse
import com.ixtefen.sdk.android.login.pgs.model.SaveTokenResponse
import result.ShareResult
import result.safeApiCall
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The SDK server's Play Games recall tokens: an account's token saved under a recall session id. */
interface RecallTokenService {

    /**
     * The Gson converter sends the map as a JSON object, with one field per entry.
     */
    @POST("/api/v1/pgs/recall/token")
    suspend fun save(@Body body: Map<String, String>): Response<SaveTokenResponse>

    @GET("/api/v1/pgs/recall/tokens")
    suspend fun query(@Query("recall_id") recallId: String): Response<RetrieveTokenResponse>

    companion object {
        // retrofitFor prefers the configured host; otherwise it uses the COMMON module's domain
        // for the current environment.
        private fun api(): RecallTokenService =
            RetrofitFactory.retrofitFor(ModuleType.COMMON).create(RecallTokenService::class.java)

        // The keys access_token and recall_id are the JSON field names the server receives.
        suspend fun saveToken(accessToken: String, recallId: String): ShareResult<SaveTokenResponse> = safeApiCall {
            api().save(mapOf("access_token" to accessToken, "recall_id" to recallId)).extractBody({ it }, null)
        }

        suspend fun queryTokens(recallId: String): ShareResult<List<RecallTokenResponse>> = safeApiCall {
            // Unwraps the response to its token list. An unsuccessful response, or one with no
            // body, gives SERVER_ERROR.
            api().query(recallId).extractBody({ it.tokens }, null)
        }
    }
}
