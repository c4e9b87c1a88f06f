/*
 * Keeps a process-wide started flag for GPS Topics and sets it through a static call wrapped in
 * the crash guard.
 */
package gps.topics

import com.facebook.internal.instrument.crashshield.CrashShieldHandler as CrashGuard
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal object GpsTopicsManager {

    private val TAG = GpsTopicsManager::class.java.toString()
    private val executor = lazy(Executors::newCachedThreadPool)
    private val started = AtomicBoolean(false)

    /**
     * Marks the GPS Topics manager as started.
     */
    @JvmStatic
    fun markStarted() {
        // Returns at once when the guard reports this object as crashing, so no later call changes
        // the flag.
        if (CrashGuard.isObjectCrashing(this::class.java)) return

        try {
            // The atomic write is visible to all threads, and setting it again is harmless.
            started.set(true)
        } catch (e: Throwable) {
            CrashGuard.handleThrowable(e, this::class.java)
        }
    }
}
