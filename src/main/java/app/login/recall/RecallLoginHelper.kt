package app.login.recall

import android.app.Activity
import app.activity.scopeOf
import com.ixtefen.sdk.android.login.LoginManager
import com.ixtefen.sdk.android.login.LoginManager2
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.pgs.model.RecallToken
import com.ixtefen.sdk.android.login.pgs.model.checkValidity
import result.ResultCallback
import result.ShareResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutines started by the fetch methods run in the scope returned by activity.scopeOf(), so
 * their lifetime follows that scope rather than this helper.
 */
class RecallLoginHelper(private val activity: Activity) : CoroutineScope by activity.scopeOf() {
    private val source = PgsSignInManager(activity)

    /**
     * Built lazily because only loginWithRecallToken reads client, and only for a valid token, so
     * the fetch methods never construct LoginManager.
     */
    private val clientLazy = lazy {
        LoginManager(activity)
    }

    private val client
        get() = clientLazy.value

    fun fetchSession(callback: ResultCallback) {
        // Main.immediate starts without a dispatch when the caller is already on the main thread;
        // fetchUser and fetchPlatformInfo use Dispatchers.Main, which always dispatches first.
        launch(Dispatchers.Main.immediate) {
            val sessionResult = source.getSignInResult()
            callback.onResult(sessionResult)
        }
    }

    fun fetchUser(callback: ResultCallback) {
        launch(Dispatchers.Main) {
            val userResult = source.getPlayerId()
            callback.onResult(userResult)
        }
    }


    fun loginWithRecallToken(token: RecallToken, callback: ResultCallback) {
        // The check runs synchronously on the caller's thread; a failure goes straight to the
        // callback, and LoginManager2.saveAuthToken and client are never reached.
        val checkResult = token.checkValidity()
        when (checkResult) {
            is ShareResult.Success -> {
                // Store the recalled token as the current auth token, then log in with it
                val authToken = AuthToken(token.accessToken, token.platform).apply {
                    this.openId = token.openId
                    this.expiryTimeInSeconds = token.expiryTime
                    this.lastInspectTimeInSeconds = token.createTime
                    this.primaryPlatform = token.primaryPlatform
                    this.loginPlatform = token.loginPlatform
                }
                LoginManager2.saveAuthToken(authToken)
                client.loginWithLastAccount(callback)
            }
            is ShareResult.Failure -> {
                callback.onResult(checkResult)
            }
        }
    }

    fun fetchTokenInfo(callback: ResultCallback) {
        launch(Dispatchers.Main) {
            val tokenResult = source.getRecallTokens()
            // Deliver the result on the main thread
            withContext(Dispatchers.Main.immediate) {
                callback.onResult(tokenResult)
            }
        }
    }

    fun fetchAccountInfo(callback: ResultCallback) {
        launch(Dispatchers.Main) {
            val result = source.saveAccessToken()
            // Deliver the result on the main thread
            withContext(Dispatchers.Main.immediate) {
                callback.onResult(result)
            }
        }
    }

    fun fetchPlatformInfo(callback: ResultCallback) {
        launch(Dispatchers.Main) {
            val result = source.checkSignedIn()
            callback.onResult(result)
        }
    }
}
