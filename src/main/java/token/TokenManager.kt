package token

import com.ixtefen.sdk.android.login.LoginManager2
import com.ixtefen.sdk.android.login.model.AuthToken
import errors.ErrorCodes
import result.ShareResult

object TokenManager {
    /** The stored SDK auth token; NOT_LOGGED_IN when there is none. */
    fun getAuthToken(): ShareResult<AuthToken> =
        LoginManager2.getAuthToken()?.let { ShareResult.Success(it) } ?: ShareResult.Failure(ErrorCodes.NOT_LOGGED_IN)
}
