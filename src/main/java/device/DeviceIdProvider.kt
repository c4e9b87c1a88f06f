/*
 * Returns a random UUID string that is stored in private preferences the first time it is asked
 * for.
 */
package device

import android.content.Context
import core.AppContextHolder
import java.util.UUID

/** A per-install device id, made once and kept in the SDK's preferences. */
object DeviceIdProvider {
    private const val PREFS = "msdk_device"
    private const val KEY = "device_id"

    /**
     * Synchronized, so two first calls cannot each create and store a different id. apply()
     * updates the in-memory preferences at once, so the next call reads the stored value.
     */
    @JvmStatic
    @Synchronized
    fun id(): String {
        val prefs = AppContextHolder.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY, it).apply()
        }
    }
}
