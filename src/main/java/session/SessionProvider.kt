/*
 * Reads the SDK's auth token through LoginManager2 and treats an invalid one as absent, offering
 * it either as a nullable value or as a ShareResult.
 */
package session

import com.ixtefen.sdk.android.login.LoginManager2
import com.ixtefen.sdk.android.login.model.AuthToken
import login.remote.LoginErrors
import result.ShareResult

/**
 * The logged-in user's valid token, for the parts of the SDK that call servers on their behalf.
 */
object SessionProvider {

    @JvmStatic
    fun getToken(): AuthToken? = LoginManager2.getAuthToken()?.takeIf { it.isValid }

    /**
     * No token and an invalid token give the same NO_LOGIN_RECORD failure.
     */
    @JvmStatic
    fun getTokenResult(): ShareResult<AuthToken> =
        getToken()?.let { ShareResult.Success(it) } ?: ShareResult.Failure(LoginErrors.NO_LOGIN_RECORD)
}
