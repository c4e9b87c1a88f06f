/*
 * Writes one info line to LogUtils each time report is called.
 */
package events

import logging.LogUtils

/** Reports the payment module's login-state event to the SDK log. */
class EventReporter {
    fun report() {
        LogUtils.info("payment: login state event received")
    }
}
