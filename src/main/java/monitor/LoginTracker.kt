package monitor

import logging.LogUtils

/**
 * Keeps the last login state reported by the login code (1 logged in, 2 logged out).
 */
object LoginTracker {
    @Volatile
    var state: Int = 0
        private set

    fun track(state: Int) {
        this.state = state
        LogUtils.debug("login state $state")
    }
}
