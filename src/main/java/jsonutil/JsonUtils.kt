/*
 * Serializes with Gson, returning the default string if any Exception is thrown.
 */
package jsonutil

import com.google.gson.Gson

/** [obj] as JSON, or [default] when it can't be written. */
fun toJsonOrDefault(gson: Gson, obj: Any, default: String): String =
    try {
        gson.toJson(obj)
    } catch (e: Exception) {
        default
    }
