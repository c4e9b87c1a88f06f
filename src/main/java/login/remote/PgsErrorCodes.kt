/*
 * Fixed errors for Play Games sign-in and recall, numbered with negative codes from -30 to -34;
 * @JvmField exposes each one to Java as a static field.
 */
package login.remote

import errors.ErrorReason

/** Play Games sign-in and recall errors. */
object PgsErrorCodes {
    @JvmField val NO_TOKEN_FOUND = ErrorReason(-30, "No recall token found")
    @JvmField val RECALL_ID_FAILED = ErrorReason(-31, "Getting the recall session id failed")
    @JvmField val NOT_SIGNED_IN = ErrorReason(-32, "Not signed in to Play Games")
    @JvmField val SIGN_IN_FAILED = ErrorReason(-33, "Play Games sign-in failed")
    @JvmField val TOKEN_REQUEST_FAILED = ErrorReason(-34, "Play Games server auth code request failed")
}
