/*
 * Fixed login errors in the 3001 to 3011 range, handed to callbacks and login results; @JvmField
 * makes each one a plain static field for Java callers. ErrorMapper maps "invalid_password" and
 * "account_not_found" to WRONG_PASSWORD and "account_exists" to REGISTER_FAILED.
 */
package login.remote

import errors.ErrorReason

/**
 * Login errors reported to the game (codes of the login range).
 */
object LoginErrors {
    @JvmField val LOGIN_FAILED = ErrorReason(3001, "Login failed")
    @JvmField val SESSION_INVALID = ErrorReason(3002, "The login session is no longer valid")
    @JvmField val NO_LOGIN_RECORD = ErrorReason(3003, "There is no last login record")
    @JvmField val MISSING_TOKEN = ErrorReason(3004, "The login result holds no token")
    @JvmField val WRONG_PASSWORD = ErrorReason(3005, "Wrong account name or password")
    @JvmField val REGISTER_FAILED = ErrorReason(3006, "The account could not be registered")
    @JvmField val UNSUPPORTED_PLATFORM = ErrorReason(3007, "No login component handles this platform")
    @JvmField val EMPTY_PLATFORM_LIST = ErrorReason(3009, "No login platform is available")
    @JvmField val USER_CANCELLED = ErrorReason(3010, "The user cancelled the login")
    @JvmField val UNSUPPORTED_ACTIVITY = ErrorReason(3011, "The login needs a ComponentActivity")
    @JvmField val GUEST_BACKUP_INVALID = ErrorReason(3008, "The file holds no guest account")
}
