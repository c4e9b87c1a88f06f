package session

import core.AppContextHolder

object SessionDefaults {
    /** The OAuth redirect URI of this app. */
    fun redirectUri(): String = "${AppContextHolder.context.packageName}://oauth"
}
