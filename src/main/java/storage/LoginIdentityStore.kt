/*
 * Creates a random key per prefix on first request, then returns that same key across restarts.
 */
package storage

import android.content.Context
import core.AppContextHolder
import result.ShareResult
import java.util.UUID

/**
 * A stable random key per login identity (the prefix), kept in SharedPreferences; payment records
 * and Play's obfuscated account id use it.
 */
object LoginIdentityStore {
    private const val PREFS = "LoginIdentityStore"

    /**
     * Synchronized so that two first calls for one prefix cannot create and store two different
     * keys.
     */
    @Synchronized
    fun load(prefix: String): ShareResult<String> {
        val prefs = AppContextHolder.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A dashless UUID of 32 hex characters. apply() writes in the background, but later reads
        // already see the value.
        val key = prefs.getString(prefix, null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString(prefix, it).apply()
        }
        return ShareResult.Success(key)
    }
}
