/*
 * Passes each Throwable given to LogUtils.error on to Sentry.captureException.
 */
package listener

import io.sentry.Sentry
import logging.LogListener

/** Sends errors logged through LogUtils to Sentry. */
class SentryListener : LogListener {
    override fun onError(throwable: Throwable) {
        Sentry.captureException(throwable)
    }
}
