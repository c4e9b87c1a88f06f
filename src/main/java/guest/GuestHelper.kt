/*
 * Reads and writes the guest uid, password and access token through AccessTokenProvider, and
 * restores a guest from a backup file the user picks. findGuestAccounts opens the picker and
 * parses the chosen file with Gson. On a valid account it overwrites the stored guest before
 * reporting the account.
 */
package guest

import android.app.Activity
import android.net.Uri
import com.google.gson.Gson
import com.ixtefen.sdk.android.login.guest.backup.FindBackGuestProxyActivity
import com.ixtefen.sdk.android.login.model.GuestAccount
import login.remote.LoginErrors
import provider.AccessTokenProvider
import result.ResultCallback
import result.ShareResult

/**
 * The device's guest account: its uid and password (the guest key) in the guest preferences.
 */
class GuestHelper(private val activity: Activity) {

    /**
     * A fresh provider is made on each access, and this class keeps no state of its own, so every
     * call reads the currently stored values.
     */
    private val provider get() = AccessTokenProvider()

    fun hasGuestKey(): Boolean = provider.readPassword().isNotEmpty()

    fun getGuestKey(): String = provider.readPassword()

    fun getGuestId(): String = provider.readValue()

    fun getAccessToken(): String? = provider.getAccessToken()

    fun deleteGuest() = provider.clear()

    /**
     * The user picks a guest backup file (JSON with uid and password); a valid one becomes this
     * device's guest and is returned as a [GuestAccount].
     */
    fun findGuestAccounts(callback: ResultCallback) {
        FindBackGuestProxyActivity.start(activity) { result ->
            when (result) {
                is ShareResult.Success -> {
                    // A success whose value is not a Uri is treated like an unreadable file.
                    val account = (result.value as? Uri)?.let { readBackup(it) }
                    if (account != null) {
                        provider.saveGuest(account.uid, account.password)
                        callback.onResult(ShareResult.Success(account))
                    } else {
                        callback.onResult(ShareResult.Failure<GuestAccount>(LoginErrors.GUEST_BACKUP_INVALID))
                    }
                }
                is ShareResult.Failure -> callback.onResult(result)
            }
        }
    }

    private fun readBackup(uri: Uri): GuestAccount? = runCatching {
        // Any failure becomes null and so GUEST_BACKUP_INVALID. This covers a stream that can't be
        // opened, JSON that doesn't parse, and an account for which isValid is false.
        activity.contentResolver.openInputStream(uri)?.use { input ->
            Gson().fromJson(input.reader().readText(), GuestAccount::class.java)
        }?.takeIf { it.isValid() }
    }.getOrNull()
}
