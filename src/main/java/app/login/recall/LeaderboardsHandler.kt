/*
 * Runs Play Games leaderboard actions for an activity, each in a coroutine on the main thread
 * within the activity's scope, after awaiting the sign-in result from PgsSignInManager. Score
 * submission has no callback, so a sign-in failure there is dropped silently. The two show methods
 * await a leaderboard intent and then start it through PlayGamesProxyActivity, passing any sign-in
 * or intent failure to the callback unchanged.
 */
package app.login.recall

import android.app.Activity
import android.content.Intent
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.PlayGames
import com.ixtefen.sdk.android.login.pgs.ui.PlayGamesProxyActivity
import app.activity.scopeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import result.ResultCallback
import result.ShareResult
import tasks.awaitResult

class LeaderboardsHandler(activity: Activity) : CoroutineScope {

    /**
     * The coroutineContext getter exposes the scope taken from the activity, so every launch here
     * follows that scope.
     */
    private val scope = activity.scopeOf()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val activity = activity
    private val helper = PgsSignInManager(activity)

    /**
     * The client is built on first use, which only submitScore triggers; the show methods fetch a
     * new client on each call.
     */
    private val leaderboardsClientLazy = lazy { PlayGames.getLeaderboardsClient(this.activity) }
    private val leaderboardsClient: LeaderboardsClient
        get() {
            return leaderboardsClientLazy.value
        }

    fun submitScore(leaderboardID: String, score: Long) {
        launch(Dispatchers.Main) {
            val signInResult = helper.getSignInResult()
            // Example: submitScore("board", 1200) while signed out makes no Play Games call and
            // reports nothing.
            when (signInResult) {
                is ShareResult.Success -> {
                    // Continue
                    leaderboardsClient.submitScore(leaderboardID, score)
                }
                is ShareResult.Failure -> {
                    // Ignore it
                }
            }
        }
    }

    fun showAllLeaderboards(callback: ResultCallback) {
        launch(Dispatchers.Main) {
            val signInResult = helper.getSignInResult()
            // Holds either the sign-in failure or the awaited intent result, so the single when
            // below handles both sources of failure.
            val intentResult = when (signInResult) {
                is ShareResult.Success -> {
                    // Continue
                    val apiResult = PlayGames.getLeaderboardsClient(activity).allLeaderboardsIntent
                    apiResult.awaitResult()
                }
                is ShareResult.Failure -> {
                    signInResult
                }
            }
            val result = when (intentResult) {
                is ShareResult.Success -> {
                    // Launch intent
                    PlayGamesProxyActivity.launchLeaderboardAll(activity, intentResult.value as Intent)
                    ShareResult.success()
                }
                is ShareResult.Failure -> {
                    intentResult
                }
            }
            callback.onResult(result)
        }
    }

    fun showLeaderboard(leaderboardID: String, callback: ResultCallback) {
        launch(Dispatchers.Main) {
            val signInResult = helper.getSignInResult()
            // Same two-stage flow as showAllLeaderboards, but the intent targets the single
            // leaderboard named by leaderboardID.
            val intentResult = when (signInResult) {
                is ShareResult.Success -> {
                    // Continue
                    // The leaderboard id is passed on without any check here.
                    val apiResult = PlayGames.getLeaderboardsClient(activity).getLeaderboardIntent(leaderboardID)
                    apiResult.awaitResult()
                }
                is ShareResult.Failure -> {
                    signInResult
                }
            }
            val result = when (intentResult) {
                is ShareResult.Success -> {
                    // Launch intent
                    PlayGamesProxyActivity.launchLeaderboardSingle(activity, intentResult.value as Intent)
                    ShareResult.success()
                }
                is ShareResult.Failure -> {
                    intentResult
                }
            }
            callback.onResult(result)
        }
    }
}
