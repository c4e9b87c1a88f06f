/*
 * Backs up and restores the shared preferences file named by AccessTokenProvider through Android's
 * key/value backup, under the helper key "guest". Every hook checks the cloud backup flag at call
 * time. notifyDataChanged asks BackupManager for a backup only when the flag is on, and onBackup
 * and onRestore skip the helper entirely when it is off.
 */
package com.ixtefen.sdk.android.login.guest.backup

import logging.LogUtils
import provider.AccessTokenProvider
import android.app.backup.BackupAgentHelper
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.app.backup.BackupManager
import android.app.backup.SharedPreferencesBackupHelper
import android.os.ParcelFileDescriptor
import core.AppContextHolder
import java.io.IOException

class GuestCloudBackupAgent : BackupAgentHelper() {

    companion object {
        const val GUEST_INFO_KEY = "guest"

        fun notifyDataChanged() {
            if (AppContextHolder.config.backupConfig.isCloudBackupEnabled) {
                // dataChanged only schedules a later backup pass that ends in onBackup; it copies
                // no data itself.
                BackupManager.dataChanged(AppContextHolder.context.packageName)
                LogUtils.debug("notifyDataChanged: Backup requested.")
            }
        }
    }

    override fun onCreate() {
        // The helper is registered before any backup or restore callback runs, and its key names
        // this data set in the backup stream.
        val helper = SharedPreferencesBackupHelper(this, AccessTokenProvider.prefsName())
        addHelper(GUEST_INFO_KEY, helper)
    }

    @Throws(IOException::class)
    override fun onBackup(
        oldState: ParcelFileDescriptor, data: BackupDataOutput,
        newState: ParcelFileDescriptor
    ) {
        if (AppContextHolder.config.backupConfig.isCloudBackupEnabled) {
            super.onBackup(oldState, data, newState)
            LogUtils.debug("onBackup")
        }
    }

    @Throws(IOException::class)
    override fun onRestore(
        data: BackupDataInput,
        appVersionCode: Int, newState: ParcelFileDescriptor
    ) {
        if (AppContextHolder.config.backupConfig.isCloudBackupEnabled) {
            super.onRestore(data, appVersionCode, newState)
            LogUtils.debug("onRestore")
        }
    }

    override fun onRestoreFinished() {
        // This runs even when onRestore skipped the helper, so the log line alone does not show
        // that data was restored.
        super.onRestoreFinished()
        LogUtils.debug("onRestoreFinished")
    }
}
