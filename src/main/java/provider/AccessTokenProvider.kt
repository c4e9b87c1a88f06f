/*
 * Each call opens the preferences under a name built from an app prefix, then reads or writes one
 * key; edits are applied asynchronously. Readers get "" for a missing uid or password and null for
 * a missing token.
 */
package provider

import android.content.Context
import android.content.SharedPreferences
import core.AppContextHolder

/**
 * The guest account's preferences file: the guest uid and password, and the access token of the
 * current guest login. Backed up by GuestCloudBackupAgent under [prefsName].
 */
class AccessTokenProvider {

    private val prefs: SharedPreferences
        get() = AppContextHolder.context.getSharedPreferences(prefsName(), Context.MODE_PRIVATE)

    /** The guest uid, or "" when there is no guest. */
    fun readValue(): String = prefs.getString(KEY_UID, null).orEmpty()

    fun readPassword(): String = prefs.getString(KEY_PASSWORD, null).orEmpty()

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun saveGuest(uid: String, password: String) {
        prefs.edit().putString(KEY_UID, uid).putString(KEY_PASSWORD, password).apply()
    }

    fun saveAccessToken(accessToken: String?) {
        // Writing null removes the key, so getAccessToken returns null afterwards.
        prefs.edit().putString(KEY_ACCESS_TOKEN, accessToken).apply()
    }

    fun clear() {
        // Removes the uid and password as well, unlike saving a null token.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_UID = "guest_uid"
        private const val KEY_PASSWORD = "guest_password"
        private const val KEY_ACCESS_TOKEN = "guest_access_token"

        @JvmStatic
        fun prefsName(): String = "${AppContextHolder.getPrefix("com.ixtefen.android.msdk")}.GuestPreference"
    }
}
