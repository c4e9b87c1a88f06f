package login.remote

import errors.ErrorReason

object LoginErrorReasons {
    /** Server result code 1003: the login token was rejected. */
    @JvmField val CODE_1003 = ErrorReason(1003, "Invalid login token")
}
