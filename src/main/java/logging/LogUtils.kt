/*
 * Routes the SDK's log lines through a replaceable sink, by default logcat under the MSDK tag. An
 * error logged with a Throwable is written as a stack trace and is also passed to every
 * LogListener from ListenerRegistry.
 */
package logging

import core.AppContextHolder
import core.ListenerRegistry

/** Where LogUtils writes; GopLoggingInitializer sets the GOP sink. */
interface LogSink {
    fun write(priority: Int, message: String)
}

/** Told of every error logged with a Throwable (SentryListener). */
fun interface LogListener {
    fun onError(throwable: Throwable)
}

object LogUtils {
    private const val TAG = "MSDK"

    /**
     * Volatile, so a sink set on one thread is used at once by loggers on other threads.
     */
    @Volatile
    private var sink: LogSink = object : LogSink {
        override fun write(priority: Int, message: String) {
            android.util.Log.println(priority, TAG, message)
        }
    }

    @JvmStatic
    fun setSink(sink: LogSink) {
        this.sink = sink
    }

    /** Debug lines are written only when the native debug log is enabled. */
    @JvmStatic
    fun debug(message: String) {
        // The config flag is read on every call, so changing it takes effect without setting
        // anything up again.
        if (AppContextHolder.config.isDebugEnabled) sink.write(android.util.Log.DEBUG, message)
    }

    @JvmStatic
    fun info(message: String) = sink.write(android.util.Log.INFO, message)

    @JvmStatic
    fun warn(message: String) = sink.write(android.util.Log.WARN, message)

    @JvmStatic
    fun error(message: String?) = sink.write(android.util.Log.ERROR, message ?: "null")

    @JvmStatic
    fun error(throwable: Throwable) {
        sink.write(android.util.Log.ERROR, android.util.Log.getStackTraceString(throwable))
        // Listeners are called after the sink write, on the thread that logged the error.
        ListenerRegistry.listenersOf(LogListener::class.java).forEach { it.onError(throwable) }
    }
}
