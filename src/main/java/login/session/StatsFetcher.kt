/*
 * Builds both URLs on every call from the configured OAuth host and the package name; trailing
 * slashes on the host are trimmed, and a null host leaves just the path.
 */
package login.session

import core.AppContextHolder

/**
 * Where the web login goes: the OAuth server's authorize page, and the app's redirect URL
 * (scheme "<package>.oauth", answered by LoginProxyActivity).
 */
object StatsFetcher {
    /** Ends with '?', since WebAuthConfig appends the query directly. */
    fun getAuthUrl(): String = AppContextHolder.config.oAuthHost.orEmpty().trimEnd('/') + "/oauth/web/authorize?"

    fun getRedirectUrl(): String = AppContextHolder.context.packageName + ".oauth://callback"
}
