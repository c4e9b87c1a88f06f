/*
 * Extends Exception, so an ErrorReason can be thrown or carried as a ShareResult failure. The
 * fixed serialVersionUID pins the version of its serialized form.
 */
package errors

/**
 * An SDK error: a numeric code and a message. Serializable, so it travels as an Intent extra.
 */
open class ErrorReason(errorCode: Int, errorMessage: String?) : Exception(errorMessage) {
    val code: Int = errorCode

    override fun toString(): String = "ErrorReason(code=$code, message=$message)"

    companion object {
        private const val serialVersionUID = 1L
    }
}
