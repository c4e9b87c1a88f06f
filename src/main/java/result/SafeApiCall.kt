/*
 * Only Exceptions are caught, so Errors thrown by the block still propagate.
 */
package result

import errors.ErrorCodes
import errors.ErrorFactory
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs a network block; an I/O failure becomes NETWORK_ERROR and any other exception UNKNOWN_ERROR.
 */
suspend fun <T> safeApiCall(block: suspend () -> ShareResult<T>): ShareResult<T> = try {
    block()
} catch (e: CancellationException) {
    throw e
} catch (e: IOException) {
    ShareResult.Failure(ErrorFactory.fromCause(ErrorCodes.NETWORK_ERROR, e))
} catch (e: Exception) {
    ShareResult.Failure(ErrorFactory.fromCause(ErrorCodes.UNKNOWN_ERROR, e))
}
