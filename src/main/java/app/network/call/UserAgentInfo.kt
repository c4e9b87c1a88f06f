/*
 * Builds the user-agent string. With no extra entries it is only the SDK part; otherwise the
 * entries follow, separated by single spaces.
 */
package app.network.call

import core.AppContextHolder

object UserAgentInfo {
    /** "MSDK/<sdk version>" followed by the game's extra user-agent entries. */
    fun userAgent(): String =
        (listOf("MSDK/" + AppContextHolder.sdkVersion()) + AppContextHolder.config.extraUserAgent).joinToString(" ")
}
