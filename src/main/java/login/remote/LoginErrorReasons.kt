/*
 * Holds server result codes as ErrorReason constants whose code equals the server's number;
 * @JvmField exposes each one to Java as a static field.
 */
package login.remote

import errors.ErrorReason

object LoginErrorReasons {
    @JvmField val CODE_1001 = ErrorReason(1001, "Request failed")
    @JvmField val CODE_1002 = ErrorReason(1002, "Invalid request parameters")
    @JvmField val CODE_1004 = ErrorReason(1004, "Request not allowed")
    @JvmField val CODE_1006 = ErrorReason(1006, "Too many requests")
    /** Server result code 1003: the login token was rejected. */
    @JvmField val CODE_1003 = ErrorReason(1003, "Invalid login token")
}
