/*
 * Declared as a fun interface, so Kotlin callers can pass a lambda that takes the success flag.
 */
package auth.logout

fun interface LogoutCallback {
    fun onLogoutResult(success: Boolean)
}
