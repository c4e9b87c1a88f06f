/*
 * Forwards SDK log lines to logcat at the priority given, under a fixed tag.
 */
package sink

import logging.LogSink

/** The GOP log sink: SDK log lines under the "GOP" tag. */
object GopLogSink : LogSink {
    override fun write(priority: Int, message: String) {
        android.util.Log.println(priority, "GOP", message)
    }
}
