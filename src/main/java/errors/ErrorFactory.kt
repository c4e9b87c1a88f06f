/*
 * Builds ErrorReasons. A null message falls back to "" or to the given reason's message, and
 * fromCause takes the cause's message and chains the cause.
 */
package errors

object ErrorFactory {
    @JvmStatic
    fun create(code: Int, message: String?): ErrorReason = ErrorReason(code, message ?: "")

    /** The same code as [reason], with [message] when given. */
    @JvmStatic
    fun create(reason: ErrorReason, message: String?): ErrorReason =
        ErrorReason(reason.code, message ?: reason.message)

    @JvmStatic
    fun fromCause(reason: ErrorReason, cause: Throwable?): ErrorReason =
        ErrorReason(reason.code, cause?.message ?: reason.message).apply { cause?.let { initCause(it) } }
}
