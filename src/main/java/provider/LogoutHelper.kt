/*
 * Removes only the access token key, by writing null to it.
 */
package provider

/**
 * Clears the logged-out user's guest access token; the guest uid and password stay for the next
 * guest login.
 */
class LogoutHelper {
    fun clear() {
        AccessTokenProvider().saveAccessToken(null)
    }
}
