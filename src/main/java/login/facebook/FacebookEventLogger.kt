package login.facebook

import analytics.PayloadData
import android.content.Context
import android.os.Bundle
import com.facebook.FacebookSdk

/**
 * Utility class for Facebook event logging.
 */
object FacebookEventLogger {
    @JvmStatic
    fun setAutoLogAppEventsEnabled(flag: Boolean) {
        FacebookSdk.W(flag)
    }

    @JvmStatic
    fun setAdvertiserIdCollectionEnabled(flag: Boolean) {
        FacebookSdk.V(flag)
    }

    /**
     * Logs [eventName], with the value [d] when it is given.
     */
    @JvmStatic
    fun logEvent(context: Context, eventName: String, d: Double?, bundle: Bundle?) {
        val logger = PayloadData.newLogger(context)
        // A null d logs a plain event; any number, zero included, is logged as a value event.
        if (d == null) {
            logger.logEvent(eventName, bundle)
        } else {
            logger.logValueEvent(eventName, d, bundle)
        }
    }
}
