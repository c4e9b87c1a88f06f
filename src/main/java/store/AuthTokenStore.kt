/*
 * Persists one AuthToken as Gson JSON in a SharedPreferences file whose name starts with the SDK
 * prefix. The single eagerly created instance is shared through getInstance.
 */
package store

import android.content.Context
import com.google.gson.Gson
import com.ixtefen.sdk.android.login.model.AuthToken
import core.AppContextHolder

/**
 * The last login's AuthToken, kept as JSON in the SDK's preferences so that it survives a restart.
 */
class AuthTokenStore private constructor() {

    private val gson = Gson()

    /**
     * Looked up on every access rather than cached, so it always uses the current AppContextHolder
     * context.
     */
    private val prefs
        get() = AppContextHolder.context.getSharedPreferences(
            "${AppContextHolder.getPrefix("com.ixtefen.android.msdk")}.LoginPreference", Context.MODE_PRIVATE)

    /**
     * Unreadable JSON gives null, the same as no saved token.
     */
    fun getToken(): AuthToken? =
        prefs.getString(KEY_TOKEN, null)?.let { runCatching { gson.fromJson(it, AuthToken::class.java) }.getOrNull() }

    fun saveToken(token: AuthToken?) {
        prefs.edit().apply {
            // Null removes the key instead of storing a JSON null.
            if (token == null) remove(KEY_TOKEN) else putString(KEY_TOKEN, gson.toJson(token))
        }.apply()
    }

    companion object {
        private const val KEY_TOKEN = "auth_token"
        private val instance = AuthTokenStore()

        @JvmStatic
        fun getInstance(): AuthTokenStore = instance
    }
}
