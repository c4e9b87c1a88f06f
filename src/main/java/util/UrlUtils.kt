/*
 * Copies maps in their iteration order and builds encoded URL queries.
 */
package util

import android.net.Uri

object MapUtils {
    fun <K, V> toMutableMap(map: Map<K, V>): MutableMap<K, V> = LinkedHashMap(map)
}

/**
 * Uri.encode turns a space into %20 and & into %26, so {"a b": "c&d"} gives "a%20b=c%26d"; an
 * empty map gives "".
 */
object UrlUtils {
    /** The map as a URL query (keys and values encoded), without a leading '?'. */
    fun buildQuery(params: Map<String, String>): String =
        params.entries.joinToString("&") { (k, v) -> Uri.encode(k) + "=" + Uri.encode(v) }
}
