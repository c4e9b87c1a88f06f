/*
 * Implemented through LogoutStep or SessionHandler, both of which forward isAuthorized to their
 * own sign-out method.
 */
package auth.login

/**
 * A platform's third-party sign-out at logout; true when the platform is signed out.
 */
interface LoginProvider {
    suspend fun isAuthorized(): Boolean
}
