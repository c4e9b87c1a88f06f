/*
 * Drives Play Games Services sign-in and recall around the game account. Each step wraps a Play
 * Games Task in a suspended coroutine, and one of the listener classes resumes it. The public
 * flows chain these steps and return the first Failure unchanged. saveAccessToken checks login,
 * reads the access token and binds it to the player's recall session id through
 * RecallTokenService. getRecallTokens checks login, gets that id and queries the stored tokens for
 * it. Every Play Games client is built from the activity passed in.
 */
package app.login.recall

import android.app.Activity
import api.RecallTokenService
import com.google.android.gms.games.PlayGames
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.pgs.api.response.RecallTokenResponse
import com.ixtefen.sdk.android.login.pgs.model.RecallToken
import com.ixtefen.sdk.android.login.pgs.model.SaveTokenResponse
import errors.ErrorCodes
import errors.ErrorFactory
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import login.remote.PgsErrorCodes
import result.ShareResult
import support.LoginChecker
import token.TokenManager
import tasks.awaitResult

class PgsSignInManager(private val activity: Activity) {

    /**
     * 判断用户是否已登陆PGS
     */
    suspend fun checkSignedIn(): ShareResult<*> {
        // Starts the Play Games signIn() call instead of only querying state. SignedInListener
        // resumes the caller with unit when the player is authenticated, and with SIGN_IN_FAILED
        // otherwise.
        return suspendCancellableCoroutine { coroutine: CancellableContinuation<ShareResult<*>> ->
            PlayGames.getGamesSignInClient(activity)
                .signIn().addOnCompleteListener(
                    SignedInListener(
                        coroutine
                    )
                )
        }
    }

    private suspend fun awaitSignIn(): ShareResult<*> {

        return suspendCancellableCoroutine { coroutine: CancellableContinuation<ShareResult<*>> ->
            val signInClient = PlayGames.getGamesSignInClient(activity)

            // Only queries isAuthenticated(), so unlike checkSignedIn it never calls signIn().
            // SignInResultListener returns the AuthenticationResult on success, or NOT_SIGNED_IN
            // when the player is not authenticated.
            signInClient.isAuthenticated()
                .addOnCompleteListener(SignInResultListener(coroutine))

        }
    }

    /**
     * 1. 判断用户是否已登陆PGS
     * 2. 获取用户的recallSessionId
     */
    private suspend fun fetchRecallId(): ShareResult<*> {

        // A Failure from the sign-in step is returned as it is. The recall id is requested only
        // after that step succeeds.
        return when (val signedInResult = checkSignedIn()) {
            is ShareResult.Failure -> signedInResult
            else ->  suspendCancellableCoroutine {coroutine: CancellableContinuation<ShareResult<*>>->
                val recallClient = PlayGames.getRecallClient(activity)
                // RecallIdListener yields the non-empty sessionId string, which bindRecallId and
                // getRecallTokens cast to String.
                recallClient.requestRecallAccess().addOnCompleteListener(RecallIdListener(coroutine))
            }
        }
    }

    suspend fun getSignInResult(): ShareResult<*> {
        return when (val signInTask = awaitSignIn()) {
            is ShareResult.Success -> {
                // The AuthenticationResult is dropped, so callers get only unit.
                ShareResult.unit()
            }
            else -> {
                signInTask
            }
        }
    }

    suspend fun getPlayerId(): ShareResult<*> {
        when (val signInTask = awaitSignIn()) {
            is ShareResult.Success -> Unit
            else -> {
                return signInTask
            }
        }
        // Reached only after awaitSignIn returned Success.
        val playerIdTask = PlayGames.getPlayersClient(activity).currentPlayerId
        return playerIdTask.awaitResult()
    }

    private suspend fun bindRecallId(accessToken: String): ShareResult<*> {
        return when (val recallClientTask = fetchRecallId()) {
            is ShareResult.Success -> {
                val recallId = recallClientTask.value as String
                // The service call's own ShareResult is returned. saveAccessToken expects its
                // value to be a SaveTokenResponse.
                RecallTokenService.saveToken(accessToken, recallId)
            }
            else -> recallClientTask
        }
    }

    /**
     * 1. 获取访问令牌
     * 2. 访问令牌绑定 recallId
     */
    suspend fun saveAccessToken(): ShareResult<*> {
        // LoginChecker and the token read must both succeed before any Play Games call. If either
        // fails, the function returns that failure early.
        val accessToken = when (val requestAccessTokenTask = LoginChecker.check()) {
            is ShareResult.Success -> {
                val authToken = TokenManager.getAuthToken()
                when (authToken) {
                    is ShareResult.Success -> {
                        (authToken.value as AuthToken).accessToken
                    }
                    else -> {return  authToken}
                }
            }
            else -> {
                return requestAccessTokenTask
            }
        }
        return when (val bindingTokenResultTask = bindRecallId(accessToken)) {
            is ShareResult.Success -> {
                val tokenResponse = bindingTokenResultTask.value as SaveTokenResponse
                // Success needs resultCode 0 and an empty error. For example, resultCode 5 with
                // error "expired" becomes a SERVER_ERROR failure with the message "5 ,expired".
                if (tokenResponse.resultCode == 0 && tokenResponse.error.length <= 0) {
                    ShareResult.unit()
                } else {
                    ShareResult.Failure(ErrorFactory.create(ErrorCodes.SERVER_ERROR, tokenResponse.resultCode.toString() + " ," + tokenResponse.error))
                }
            }
            else -> bindingTokenResultTask
        }
    }

    private fun isValidToken(it: RecallTokenResponse):Boolean  {
        return it.isValid()
    }

    private fun toRecallToken(it : RecallTokenResponse) : RecallToken {
        return RecallToken(it)
    }

    /**
     * 1. 判断PGS是否登陆成功
     * 2. 获取PGS用户的recallId
     * 3. 根据recallId查询恢复令牌
     */
    suspend fun getRecallTokens(): ShareResult<*> {
        // Each stage runs only if the stage before it succeeded. Otherwise its Failure is carried
        // through to the final return.
        val recallIdResult = when (val checkResult = LoginChecker.check()) {
            is ShareResult.Success -> fetchRecallId()
            else -> checkResult
        }
        val tokensResult = when (recallIdResult) {
            is ShareResult.Success -> RecallTokenService.queryTokens(recallIdResult.value as String)
            else -> recallIdResult
        }
        // Invalid entries are dropped before mapping. For example, three responses where one fails
        // isValid() give a list of two RecallToken.
        val recallTokens = when (tokensResult) {
            is ShareResult.Success -> ShareResult.Success(
                (tokensResult.value as List<*>).asSequence()
                    .filter { t -> isValidToken(t as RecallTokenResponse) }
                    .map { t -> toRecallToken(t as RecallTokenResponse) }
                    .toList()
            )
            else -> tokensResult
        }
        return when (recallTokens) {
            is ShareResult.Success -> {
                val list = recallTokens.value as List<*>
                // An empty list becomes NO_TOKEN_FOUND, whether the service returned no entries or
                // every entry was invalid.
                if (list.isEmpty()) {
                    ShareResult.Failure(ErrorFactory.create(PgsErrorCodes.NO_TOKEN_FOUND, "no token found"))
                } else {
                    ShareResult.Success(list)
                }
            }
            else -> recallTokens
        }
    }
}
