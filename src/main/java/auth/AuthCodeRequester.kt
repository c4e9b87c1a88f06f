/*
 * Each request builds a new AuthCodeExchanger on this requester's scope and passes the URL, plugin
 * code and result callback to it unchanged.
 */
package auth

import exchange.AuthCodeExchanger
import kotlinx.coroutines.CoroutineScope
import result.ShareResult

/** The web view login's code step: the redirect URL it saw is exchanged for the SDK's token. */
class AuthCodeRequester(private val scope: CoroutineScope) {
    fun request(currentUrl: String, pluginCode: Int, onResult: (ShareResult<*>) -> Unit) =
        AuthCodeExchanger(scope).exchange(currentUrl, pluginCode, onResult)
}
