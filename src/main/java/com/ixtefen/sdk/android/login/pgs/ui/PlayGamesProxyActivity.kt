/*
 * Relays one Play Games screen through a short-lived activity and returns its result. A launch
 * function tags the caller's intent with a flow name and starts this activity through
 * ResultFinisher.launch with a callback for that flow. On first creation, onCreate reads the tag
 * and the wrapped intent and starts the wrapped intent through resultLauncher. The returned
 * ActivityResult goes unchanged to ResultFinisher. Bad input, or a dismiss event, ends the proxy
 * as canceled instead.
 */
package com.ixtefen.sdk.android.login.pgs.ui

import V1.SaveResultCallback
import activityutils.DismissEvent
import activityutils.setDismissHandler
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import core.BuildUtils.ShareVersionCheck
import app.activity.ResultFinisher

/**
 * A proxy to help start the Play Games Services:
 * - Save & Load
 * - Achievements
 * - Leaderboard
 *
 * The proxy launches the given intent and finishes with its result.
 */
internal class PlayGamesProxyActivity: AppCompatActivity() {

    /**
     * The three ways this activity ends (deliverResult, closeFlow and the bad-input branch in
     * onCreate) all go through this finisher.
     */
    private val flowHandler = ResultFinisher(this)
    /**
     * Registered in a property initializer, so it exists before the activity starts, as
     * registerForActivityResult requires; the launched screen's result goes to deliverResult.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::deliverResult)

    private fun deliverResult(result: ActivityResult) {
        flowHandler.finishWithResult(result)
    }

    private fun closeFlow(event: DismissEvent) {
        flowHandler.finishCanceled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any dismiss event ends the flow as canceled, and the event's contents are not read.
        setDismissHandler(
            onDismiss = ::closeFlow
        )

        // Skipped on recreation: the launched screen is still open and its result reaches the
        // launcher registered again above, so launching here would open it a second time.
        if (savedInstanceState == null) {
            val flow = intent.getStringExtra(EXTRA_INTENT_TYPE)
            val launchIntent = intent.run {
                // From API 33 the typed getter is used; older versions read an untyped Parcelable
                // and the safe cast turns a non-Intent value into null.
                if (ShareVersionCheck.apiLevel() >= 33) getParcelableExtra(EXTRA_INTENT_CONTRACT, Intent::class.java)
                else getParcelableExtra<Parcelable>(EXTRA_INTENT_CONTRACT) as? Intent
            }
            // The tag only gates the launch, because all four known flows start the wrapped intent
            // in the same way. A missing intent or an unknown or absent tag, such as "save_all",
            // cancels without launching anything.
            if (launchIntent != null && flow in arrayOf(
                    EXTRA_INTENT_SAVE,
                    EXTRA_INTENT_ACHIEVEMENTS,
                    EXTRA_INTENT_LEADERBOARD_SINGLE,
                    EXTRA_INTENT_LEADERBOARD_ALL,
                )
            ) {
                resultLauncher.launch(launchIntent)
            } else {
                flowHandler.finishCanceled()
            }
        }
    }

    companion object PlayGamesProxyLauncher {

        private const val EXTRA_INTENT_TYPE = "type"
        private const val EXTRA_INTENT_CONTRACT = "intent"

        private const val EXTRA_INTENT_SAVE = "save"
        private const val EXTRA_INTENT_ACHIEVEMENTS = "achievements"
        private const val EXTRA_INTENT_LEADERBOARD_SINGLE = "leaderboard_single"
        private const val EXTRA_INTENT_LEADERBOARD_ALL = "leaderboard_all"

        /**
         * The caller's intent is nested as an extra, and callback later gets this proxy's final
         * ActivityResult, not a parsed value.
         */
        private fun startProxy(context: Activity, flow: String, intent: Intent, callback: ActivityResultCallback<ActivityResult>) {
            val launchIntent = Intent(context, PlayGamesProxyActivity::class.java).apply {
                putExtra(EXTRA_INTENT_TYPE, flow)
                putExtra(EXTRA_INTENT_CONTRACT, intent)
            }
            ResultFinisher.launch(context, launchIntent, callback)
        }

        fun launchSave(context: Activity, intent: Intent) {
            // Only the save flow acts on the result, through a SaveResultCallback bound to the
            // calling activity; the other flows pass empty handlers.
            startProxy(context, EXTRA_INTENT_SAVE, intent, SaveResultCallback(context))
        }

        fun launchAchievements(context: Activity, intent: Intent) {
            startProxy(context, EXTRA_INTENT_ACHIEVEMENTS, intent, ::onAchievementsResult)
        }

        fun launchLeaderboardAll(context: Activity, intent: Intent) {
            startProxy(context, EXTRA_INTENT_LEADERBOARD_ALL, intent, ::onLeaderboardAllResult)
        }

        fun launchLeaderboardSingle(context: Activity, intent: Intent) {
            startProxy(context, EXTRA_INTENT_LEADERBOARD_SINGLE, intent, ::onLeaderboardSingleResult)
        }

        /**
         * The result is ignored.
         */
        private fun onAchievementsResult(result: ActivityResult) {}

        /**
         * The result is ignored.
         */
        private fun onLeaderboardAllResult(result: ActivityResult) {}

        /**
         * The result is ignored.
         */
        private fun onLeaderboardSingleResult(result: ActivityResult) {}
    }

}
