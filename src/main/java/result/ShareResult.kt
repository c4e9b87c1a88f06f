/*
 * Callers branch on Success or Failure; data and error are null on the side that does not apply.
 */
package result

import errors.ErrorReason

/**
 * The outcome of an SDK call: a success value or a failure [ErrorReason].
 * Java reads it through isSuccess(), getData() and getError().
 */
sealed class ShareResult<out T> {
    open val data: T? get() = null
    open val error: ErrorReason? get() = null
    val isSuccess: Boolean get() = this is Success

    data class Success<out T>(val value: T) : ShareResult<T>() {
        override val data: T get() = value
    }

    data class Failure<out T>(override val error: ErrorReason) : ShareResult<T>()

    companion object {
        @JvmStatic
        fun success(): ShareResult<Unit> = Success(Unit)

        @JvmStatic
        fun <T> success(value: T): ShareResult<T> = Success(value)

        @JvmStatic
        fun unit(): ShareResult<Unit> = Success(Unit)
    }
}
