/*
 * Wraps Facebook SDK app-event calls as static helpers that Java can call through @JvmStatic. The
 * two setters pass their flags straight to FacebookSdk. logEvent creates a new AppEventsLogger on
 * each call.
 */
package login.facebook

import android.content.Context
import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

/**
 * Utility class for Facebook event logging.
 */
object FacebookEventLogger {
    @JvmStatic
    fun setAutoLogAppEventsEnabled(flag: Boolean) {
        FacebookSdk.setAutoLogAppEventsEnabled(flag)
    }

    @JvmStatic
    fun setAdvertiserIdCollectionEnabled(flag: Boolean) {
        FacebookSdk.setAdvertiserIDCollectionEnabled(flag)
    }

    /**
     * Logs [eventName], with the value [d] when it is given.
     */
    @JvmStatic
    fun logEvent(context: Context, eventName: String, d: Double?, bundle: Bundle?) {
        val logger = AppEventsLogger.newLogger(context)
        // A null d selects the overload without a value, so no value is sent instead of a default.
        if (d == null) {
            logger.logEvent(eventName, bundle)
        } else {
            logger.logEvent(eventName, d, bundle)
        }
    }
}
