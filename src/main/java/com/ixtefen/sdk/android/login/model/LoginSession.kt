/*
 * Tracks one login's token and status in volatile fields; the status starts as TOKEN_AVAILABLE
 * when a token is passed in, and as CREATED otherwise.
 */
package com.ixtefen.sdk.android.login.model

class LoginSession(token: AuthToken?) {

    @Volatile
    var token: AuthToken? = token

    @Volatile
    var status: LoginSessionStatus =
        when (this.token) {
            null -> LoginSessionStatus.CREATED
            else -> LoginSessionStatus.TOKEN_AVAILABLE
        }

    fun invalid() {
        token = null
        status = LoginSessionStatus.CLOSED_WITH_ERROR
    }

    /**
     * Compares against the getter, which falls back to originalPlatform; a null token never
     * matches.
     */
    fun matchToken(loginPlatform: Int): Boolean {
        return token?.loginPlatform == loginPlatform
    }
}
