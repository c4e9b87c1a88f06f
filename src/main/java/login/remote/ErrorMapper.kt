/*
 * Matching is exact and case-sensitive, so "Invalid_Grant" or a null message gives null.
 */
package login.remote

import errors.ErrorReason

/**
 * Maps the OAuth server's error strings to SDK errors; null for a string it does not know.
 */
object ErrorMapper {
    /**
     * Several strings share one error: "invalid_grant", "error_token" and "error_token_session"
     * all give TOKEN_INVALID.
     */
    fun fromMessage(message: String?): ErrorReason? = when (message) {
        "invalid_grant", "error_token", "error_token_session" -> RemoteErrors.TOKEN_INVALID
        "invalid_password", "account_not_found" -> LoginErrors.WRONG_PASSWORD
        "account_exists" -> LoginErrors.REGISTER_FAILED
        "invalid_refresh_token" -> RemoteErrors.REFRESH_FAILED
        else -> null
    }
}
