/*
 * Sends username and password login and register requests as suspend Retrofit calls to the OAuth
 * module. Each call goes through safeApiCall and ResponseValidator, so its outcome is returned as
 * a ShareResult. Registration also checks the returned uid and maps failure messages to known
 * login errors.
 */
package account

import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.ui.model.UsernamePwdLoginRequest
import com.ixtefen.sdk.android.login.ui.model.UsernamePwdRegisterRequest
import com.ixtefen.sdk.android.login.ui.model.UsernamePwdRegisterResponse
import login.remote.ErrorMapper
import login.remote.LoginErrors
import result.ShareResult
import result.safeApiCall
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import app.response.ResponseValidator

/**
 * Username and password accounts (platform 17): login answers the token response (a wrong
 * password comes back in its error field), register creates the account.
 */
object AccountService {

    private interface Api {
        @POST("/oauth/account/login")
        suspend fun login(@Body request: UsernamePwdLoginRequest): Response<AuthTokenResponse>

        @POST("/oauth/account/register")
        suspend fun register(@Body request: UsernamePwdRegisterRequest): Response<UsernamePwdRegisterResponse>
    }

    /**
     * A new Api proxy is built on every call, so no client is kept between requests.
     */
    private fun createApi(): Api = RetrofitFactory.oauthRetrofitFor(ModuleType.OAUTH).create(Api::class.java)

    /**
     * Unlike register, login returns the token response as it is, with no further checks on its
     * fields.
     */
    suspend fun login(username: String, password: String): ShareResult<AuthTokenResponse> = safeApiCall {
        with(ResponseValidator) {
            createApi().login(UsernamePwdLoginRequest(name = username, password = password)).extractBody({ it }, null)
        }
    }

    suspend fun register(username: String, password: String): ShareResult<Unit> {
        val result = safeApiCall {
            with(ResponseValidator) {
                createApi().register(UsernamePwdRegisterRequest(name = username, password = password)).extractBody({ it }, null)
            }
        }
        // A success with an empty uid, such as uid "", becomes REGISTER_FAILED. A failure whose
        // message ErrorMapper recognises is replaced by the mapped error; otherwise the original
        // error is kept.
        return when (result) {
            is ShareResult.Success ->
                if (result.value.uid.isNotEmpty()) ShareResult.success()
                else ShareResult.Failure(LoginErrors.REGISTER_FAILED)
            is ShareResult.Failure -> ShareResult.Failure(ErrorMapper.fromMessage(result.error.message) ?: result.error)
        }
    }
}
