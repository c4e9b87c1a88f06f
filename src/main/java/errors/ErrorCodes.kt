package errors

import result.ShareResult

object ErrorCodes {
    @JvmField val UNKNOWN_ERROR = ErrorReason(-1, "Unknown error")
    @JvmField val INVALID_PARAMETER = ErrorReason(-2, "Invalid parameter")
    @JvmField val NETWORK_ERROR = ErrorReason(-3, "Network error")
    @JvmField val SERVER_ERROR = ErrorReason(-4, "Server error")
    @JvmField val ACTIVITY_NOT_FOUND = ErrorReason(-5, "No activity handles the intent")
    @JvmField val IfPrivacyPolicyNotAccepted = ErrorReason(-6, "Privacy policy not accepted")
    @JvmField val NOT_LOGGED_IN = ErrorReason(-7, "Not logged in")
    /** The server's envelope carried no code (DataResponse's default). */
    @JvmField val CODE_MINUS_1000 = ErrorReason(-1000, "No result code from the server")
    // Play Games sign-in and saved games
    @JvmField val SIGN_IN_EXCEPTION = ErrorReason(-20, "Play Games sign-in check failed")
    @JvmField val GENERAL_ERROR = ErrorReason(-21, "General error")
    @JvmField val SNAPSHOT_ERROR = ErrorReason(-22, "Snapshot error")
    @JvmField val INVALID_SNAPSHOT = ErrorReason(-23, "Snapshot is not part of the conflict")
    @JvmField val USER_CANCELLED = ErrorReason(-24, "Cancelled by the user")
    @JvmField val NO_DATA = ErrorReason(-25, "No data")
    @JvmField val READ_FAILED = ErrorReason(-26, "Reading the snapshot failed")
    @JvmField val INVALID_CONFIG = ErrorReason(-27, "Invalid configuration")

    /** Every constant above. */
    private val all by lazy {
        ErrorCodes::class.java.fields.mapNotNull { it.get(null) as? ErrorReason }
    }

    /** The known reason with this code, or null. */
    @JvmStatic
    fun fromCode(code: Int): ErrorReason? = all.firstOrNull { it.code == code }
}

/**
 * Replaces a failure whose code is a known one with that known reason; other results pass through.
 */
fun <T> ShareResult<T>.mapResult(): ShareResult<T> = when (this) {
    is ShareResult.Failure -> ErrorCodes.fromCode(error.code)?.let { ShareResult.Failure(it) } ?: this
    else -> this
}
