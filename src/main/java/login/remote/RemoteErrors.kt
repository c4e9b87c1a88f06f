/*
 * ErrorMapper yields TOKEN_INVALID and REFRESH_FAILED from server error strings, and
 * LoginRepository falls back to UNKNOWN when a server error string maps to nothing.
 */
package login.remote

import errors.ErrorReason

/**
 * Errors of the OAuth server calls (token refresh, inspect, logout).
 */
object RemoteErrors {
    @JvmField val UNKNOWN = ErrorReason(3101, "Unknown server error")
    @JvmField val MISSING_TOKEN = ErrorReason(3102, "No valid token to send")
    @JvmField val REFRESH_FAILED = ErrorReason(3103, "Token refresh failed")
    @JvmField val NO_REFRESH_TOKEN = ErrorReason(3105, "No refresher for this token")
    @JvmField val TOKEN_INVALID = ErrorReason(3104, "The server rejected the token")
}
