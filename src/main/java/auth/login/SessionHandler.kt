/*
 * Implementers write only logout; isAuthorized forwards to it and returns its answer.
 */
package auth.login

/** A platform's sign-out at logout (the [LoginProvider] role); true when signed out. */
interface SessionHandler : LoginProvider {
    suspend fun logout(): Boolean

    override suspend fun isAuthorized(): Boolean = logout()
}
