package login.session

import account.AccountStore
import android.app.Activity
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.RecommendedServerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lifecycle.ActivityHelper
import login.remote.LoginErrors
import result.ResultCallback
import result.ShareResult
import session.SessionProvider
import java.util.Locale
import login.remote.ServerRecommendationApi as RemoteServerRecommendationApi

/**
 * Asks the server which game server suits the logged-in user in [Locale]; the callback gets a
 * [RecommendedServerInfo] on the main thread.
 */
object ServerRecommendationApi {

    @JvmStatic
    fun fetch(activity: Activity, locale: Locale, callback: ResultCallback) {
        val token = SessionProvider.getToken()
            ?: return callback.onResult(ShareResult.Failure<AuthToken>(LoginErrors.NO_LOGIN_RECORD))
        ActivityHelper.scopeOf(activity).launch(Dispatchers.Main.immediate) {
            val uid = AccountStore.getAccountInfo()?.toString()
            val result = withContext(Dispatchers.IO) { RemoteServerRecommendationApi.fetchRecommendedServer(token, uid, locale) }
            callback.onResult(
                when (result) {
                    is ShareResult.Success -> ShareResult.Success(RecommendedServerInfo(result.value))
                    is ShareResult.Failure -> ShareResult.Failure<RecommendedServerInfo>(result.error)
                }
            )
        }
    }
}
