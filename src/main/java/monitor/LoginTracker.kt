/*
 * Stores the last tracked state and tells every registered listener synchronously, on the caller's
 * thread, in the order they were added.
 */
package monitor

import logging.LogUtils

/**
 * Keeps the last login state reported by the login code (1 logged in, 2 logged out).
 */
object LoginTracker {
    @Volatile
    var state: Int = 0
        private set

    /** Told of every state tracked; CONTINUE keeps it listening. */
    interface Listener {
        fun onEvent(event: Int): Result
    }

    enum class Result { CONTINUE }

    /**
     * This is a copy-on-write list, so a listener added during track misses that event.
     */
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun track(state: Int) {
        this.state = state
        LogUtils.debug("login state $state")
        listeners.forEach { it.onEvent(state) }
    }
}
