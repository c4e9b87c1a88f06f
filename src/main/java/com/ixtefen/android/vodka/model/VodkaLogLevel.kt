/*
 * Maps SDK log levels 0 to 5 onto android.util.Log priorities. normalize clamps first, so
 * mapVodkaLogLevelToAndroid(-3) gives Log.VERBOSE and mapVodkaLogLevelToAndroid(9) gives
 * Log.ASSERT. Only Fatal's value 5 reaches the else branch after clamping.
 */
package com.ixtefen.android.vodka.model

import android.util.Log

/**
 * Log levels of the voice SDK, most verbose first: a level logs itself and every higher one.
 */
enum class VodkaLogLevel(val value: Int) {
    Verbose(0),
    Debug(1),
    Info(2),
    Warning(3),
    Error(4),
    Fatal(5);

    companion object {
        /** Clamps any int into Verbose..Fatal. */
        fun normalize(level: Int): Int = level.coerceIn(Verbose.value, Fatal.value)

        /** The android.util.Log priority of a level (Fatal is ASSERT). */
        fun mapVodkaLogLevelToAndroid(level: Int): Int = when (normalize(level)) {
            Verbose.value -> Log.VERBOSE
            Debug.value -> Log.DEBUG
            Info.value -> Log.INFO
            Warning.value -> Log.WARN
            Error.value -> Log.ERROR
            else -> Log.ASSERT
        }
    }
}
