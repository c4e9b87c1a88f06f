/*
 * fromId falls back to UNKNOWN for null or unlisted ids: 8 gives GOOGLE and 5 gives UNKNOWN.
 */
package platform

/** Login platform ids as the SDK numbers them. */
enum class PlatformName(val id: Int) {
    FACEBOOK(3), GUEST(4), GOOGLE(8), PLAY_GAMES(14), ACCOUNT(17), UNKNOWN(0);

    companion object {
        @JvmStatic
        fun fromId(id: Int?): PlatformName = values().firstOrNull { it.id == id && it != UNKNOWN } ?: UNKNOWN
    }
}
