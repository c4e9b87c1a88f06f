/*
 * Reads the code query parameter from the redirect URL and, when it is present, posts it with the
 * platform, client id and redirect URI to the OAuth token endpoint. The request runs on the IO
 * dispatcher inside safeApiCall. The reply, converted by toAuthToken, reaches onResult on the main
 * thread.
 */
package exchange

import android.net.Uri
import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import app.response.ResponseValidator
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.toAuthToken
import config.AppIdProvider
import errors.ErrorFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import login.remote.LoginErrors
import login.session.StatsFetcher
import result.ShareResult
import result.safeApiCall
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Takes the web login's redirect URL, reads its authorization code (or error) and exchanges the
 * code with the OAuth server for the SDK's token; [onResult] gets the AuthToken or the failure.
 */
class AuthCodeExchanger(private val scope: CoroutineScope) {

    /**
     * client_id and redirect_uri are default arguments, evaluated on every call, so callers pass
     * only the code and the platform.
     */
    private interface Api {
        @FormUrlEncoded
        @POST("/oauth/code/token")
        suspend fun token(
            @Field("code") code: String,
            @Field("platform") platform: Int,
            @Field("client_id") clientId: String = AppIdProvider.clientId(),
            @Field("redirect_uri") redirectUri: String = StatsFetcher.getRedirectUrl(),
        ): Response<AuthTokenResponse>
    }

    fun exchange(redirectUrl: String, platform: Int, onResult: (ShareResult<*>) -> Unit) {
        val uri = Uri.parse(redirectUrl)
        val code = uri.getQueryParameter("code")
        // With no code, onResult runs at once on the caller's thread. For example,
        // "…?error=access_denied" gives a LOGIN_FAILED-coded failure with the message
        // "access_denied". With no error parameter either, the message is LOGIN_FAILED's own.
        if (code.isNullOrEmpty()) {
            onResult(ShareResult.Failure<Nothing>(ErrorFactory.create(LoginErrors.LOGIN_FAILED, uri.getQueryParameter("error"))))
            return
        }
        // Main.immediate runs without a re-dispatch when already on the main thread. If the scope
        // is cancelled first, onResult is never called.
        scope.launch(Dispatchers.Main.immediate) {
            val response = withContext(Dispatchers.IO) {
                safeApiCall {
                    with(ResponseValidator) {
                        RetrofitFactory.oauthRetrofitFor(ModuleType.OAUTH).create(Api::class.java)
                            .token(code, platform).extractBody({ it }, null)
                    }
                }
            }
            onResult(
                when (response) {
                    is ShareResult.Success -> response.value.toAuthToken(platform, LoginErrors.LOGIN_FAILED)
                    is ShareResult.Failure -> response
                }
            )
        }
    }
}
