/*
 * Logs the ComponentName of the target the user picked in the system share chooser, read from
 * EXTRA_CHOSEN_COMPONENT; when that extra is missing, the log line ends in the text null.
 */
package com.ixtefen.sdk.android.share.listener

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import logging.LogUtils

/**
 * Told by the share sheet which target the user picked.
 */
class ShareSheetUserSelectionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val target = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        LogUtils.info("Share target picked: " + target?.flattenToShortString())
    }
}
