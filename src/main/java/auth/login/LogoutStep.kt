/*
 * Implementers write only execute; isAuthorized forwards to it and returns the same answer.
 */
package auth.login

/** A platform's sign-out step at logout (the [LoginProvider] role); true when signed out. */
interface LogoutStep : LoginProvider {
    suspend fun execute(): Boolean

    override suspend fun isAuthorized(): Boolean = execute()
}
