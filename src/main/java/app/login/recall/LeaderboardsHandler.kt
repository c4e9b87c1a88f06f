package app.login.recall

import android.app.Activity
import android.content.Intent
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.PlayGames
import com.ixtefen.sdk.android.login.pgs.ui.PlayGamesProxyActivity
import gms.TaskAwaiter
import helper.ActivityHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import result.Result
import result.ResultCallback

/**
 * Each call first waits for the Play Games sign-in result. A failure is forwarded to the callback
 * unchanged and no intent is launched.
 */
class LeaderboardsHandler(activity: Activity) : CoroutineScope {

    private val scope = ActivityHelper.getScope(activity)
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val activity = activity
    private val helper = PgsSignInManager(activity)

    /**
     * Resolved on first use and only used by submitScore.
     */
    private val leaderboardsClientLazy = lazy { PlayGames.getLeaderboardsClient(this.activity) }
    private val leaderboardsClient: LeaderboardsClient
        get() {
            return leaderboardsClientLazy.value
        }

    fun submitScore(leaderboardID: String, score: Long) {
        // There is no callback here. When sign-in fails the score is dropped without any report,
        // and the submit call's result is not checked.
        launch(Dispatchers.Main) {
            val signInResult = helper.getSignInResult()
            when (signInResult) {
                is Result.Success -> {
                    // Continue
                    leaderboardsClient.submitScore(leaderboardID, score)
                }
                is Result.Failure -> {
                    // Ignore it
                }
            }
        }
    }

    fun showAllLeaderboards(callback: ResultCallback<Result<*>>) {
        launch(Dispatchers.Main) {
            val signInResult = helper.getSignInResult()
            val intentResult = when (signInResult) {
                is Result.Success -> {
                    // Continue
                    val hash = signInResult.unwrap()
                    val apiResult = PlayGames.getLeaderboardsClient(activity).allLeaderboardsIntent
                    // The awaited Result decides below whether the leaderboard screen is launched.
                    TaskAwaiter.await(apiResult)
                }
                is Result.Failure -> {
                    signInResult
                }
            }
            // Both failure kinds reach the callback as they are. Success is reported once the
            // launch call returns.
            val result = when (intentResult) {
                is Result.Success -> {
                    // Launch intent
                    PlayGamesProxyActivity.launchLeaderboardAll(activity, intentResult.unwrap() as Intent)
                    Result.success()
                }
                is Result.Failure -> {
                    intentResult
                }
            }
            callback.onResult(result)
        }
    }

    fun showLeaderboard(leaderboardID: String, callback: ResultCallback<Result<*>>) {
        launch(Dispatchers.Main) {
            val signInResult = helper.getSignInResult()
            val intentResult = when (signInResult) {
                is Result.Success -> {
                    // Continue
                    val hash = signInResult.unwrap()
                    // The leaderboard id is passed on without any check here.
                    val apiResult = PlayGames.getLeaderboardsClient(activity).getLeaderboardIntent(leaderboardID)
                    TaskAwaiter.await(apiResult)
                }
                is Result.Failure -> {
                    signInResult
                }
            }
            val result = when (intentResult) {
                is Result.Success -> {
                    // Launch intent
                    PlayGamesProxyActivity.launchLeaderboardSingle(activity, intentResult.unwrap() as Intent)
                    Result.success()
                }
                is Result.Failure -> {
                    intentResult
                }
            }
            callback.onResult(result)
        }
    }
}
