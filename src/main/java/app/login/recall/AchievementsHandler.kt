/*
 * Runs Play Games achievement actions for an activity, each in a coroutine on the main thread
 * within the activity's scope. Every action first awaits the sign-in result from PgsSignInManager;
 * a failure there goes to the callback unchanged, and no Play Games call is made. Increment and
 * unlock report success right after issuing their call. Showing achievements first awaits the
 * achievements intent, then starts it through PlayGamesProxyActivity.
 */
package app.login.recall

import android.app.Activity
import android.content.Intent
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

class AchievementsHandler(activity: Activity) : CoroutineScope {

    /**
     * Coroutines launched here belong to the scope taken from the activity, which the
     * coroutineContext getter exposes.
     */
    private val scope = activity.scopeOf()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val activity = activity
    private val helper = PgsSignInManager(activity)

    /**
     * Created once at construction and reused by increment and unlock.
     */
    private val achievementsClient = PlayGames.getAchievementsClient(activity)

    fun incrementAchievement(
        id: String,
        numSteps: Int,
        callback: ResultCallback
    ) {
        launch(Dispatchers.Main) {
            val signInResult = helper.getSignInResult()
            val result = when (signInResult) {
                is ShareResult.Success -> {
                    // Continue
                    // The return value is not checked, so the callback reports success as soon as
                    // this call is made.
                    achievementsClient.increment(id, numSteps)
                    ShareResult.success()
                }
                is ShareResult.Failure -> {
                    // Fail with same error
                    signInResult
                }
            }
            // Runs on the main thread, since the coroutine was launched with Dispatchers.Main.
            callback.onResult(result)
        }
    }

    fun showAchievements(callback: ResultCallback) {
        launch(Dispatchers.Main) {
            val signInResult = helper.getSignInResult()
            // Holds either the sign-in failure or the awaited intent request, both as ShareResult,
            // so a failure from either stage reaches the callback unchanged.
            val achievementIntentRequest = when (signInResult) {
                is ShareResult.Success -> {
                    val intent = PlayGames.getAchievementsClient(activity).achievementsIntent
                    intent.awaitResult()
                }
                is ShareResult.Failure -> {
                    signInResult
                }
            }
            val result = when (achievementIntentRequest) {
                is ShareResult.Success -> {
                    // The Intent is not started here but passed to the proxy activity together
                    // with the host activity.
                    PlayGamesProxyActivity.launchAchievements(activity, achievementIntentRequest.value as Intent)
                    ShareResult.success()
                }
                is ShareResult.Failure -> {
                    achievementIntentRequest
                }
            }
            callback.onResult(result)
        }
    }

    fun unlockAchievement(id: String, callback: ResultCallback) {
        launch(Dispatchers.Main) {
            val signInResult = helper.getSignInResult()
            val result = when (signInResult) {
                is ShareResult.Success -> {
                    // Continue
                    // As with incrementing, success is reported without checking this call's
                    // return value.
                    achievementsClient.unlock(id)
                    ShareResult.success()
                }
                is ShareResult.Failure -> {
                    // Fail with same error
                    signInResult
                }
            }
            callback.onResult(result)
        }
    }
}
