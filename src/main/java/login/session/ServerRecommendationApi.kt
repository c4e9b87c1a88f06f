/*
 * Runs on the main thread through a new MainScope. It reads the stored LoginInfo, builds an
 * AuthToken from it and calls the remote server recommendation lookup on the IO dispatcher. It
 * then answers the callback on the main thread.
 */
package login.session

import android.app.Activity
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.RecommendedServerInfo
import core.TokenRegistry
import core.LoginInfo
import errors.ErrorCodes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import result.ResultCallback
import result.ShareResult
import java.util.Locale

/**
 * Callback facade over login.remote.ServerRecommendationApi for the Unity bridge: asks for the
 * recommended server with the logged-in account's token and answers with a RecommendedServerInfo.
 */
object ServerRecommendationApi {
    @JvmStatic
    fun fetch(activity: Activity, locale: Locale, callback: ResultCallback) {
        MainScope().launch {
            // Without stored login info no request is made, and the callback gets NOT_LOGGED_IN.
            val info = TokenRegistry.get(LoginInfo::class)
            val result: ShareResult<RecommendedServerInfo> = if (info == null) {
                ShareResult.Failure(ErrorCodes.NOT_LOGGED_IN)
            } else {
                val token = AuthToken(info.token(), info.loginPlatform()).apply { openId = info.openId() }
                // A failure is rebuilt with the same error only to change its value type; a
                // success wraps the raw value in RecommendedServerInfo.
                when (val r = withContext(Dispatchers.IO) {
                    login.remote.ServerRecommendationApi.fetchRecommendedServer(token, null, locale)
                }) {
                    is ShareResult.Success -> ShareResult.Success(RecommendedServerInfo(r.value))
                    is ShareResult.Failure -> ShareResult.Failure(r.error)
                }
            }
            callback.onResult(result)
        }
    }
}
