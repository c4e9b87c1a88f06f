/*
 * An unknown platform yields 0: 14 gives 14 and 99 gives 0.
 */
package portal

import platform.PlatformName

object PlatformRegistry {
    /** The account portal of a login platform: the platform's id when the SDK knows it, else 0. */
    fun portalIdOf(platform: Int): Int = PlatformName.fromId(platform).id
}
