/*
 * Turns a Play services Task into a suspending call that returns a ShareResult instead of
 * throwing.
 */
package tasks

import com.google.android.gms.tasks.Task
import errors.ErrorCodes
import errors.ErrorFactory
import errors.ErrorReason
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import result.ShareResult

/**
 * Waits for this task: its result as a Success; its exception, or its cancellation, as a Failure
 * under [code].
 */
suspend fun <T> Task<T>.awaitResult(code: ErrorReason = ErrorCodes.GENERAL_ERROR): ShareResult<T> =
    suspendCancellableCoroutine { cont ->
        addOnCompleteListener { task ->
            val result: ShareResult<T> = when {
                // Cancellation is checked before the exception branch because a cancelled task
                // carries no exception. Any other failure is wrapped with the task's exception as
                // cause.
                task.isSuccessful -> ShareResult.Success(task.result)
                task.isCanceled -> ShareResult.Failure(ErrorFactory.create(code, "task cancelled"))
                else -> ShareResult.Failure(ErrorFactory.fromCause(code, task.exception))
            }
            // The listener runs on the main thread by default. A result arriving after the
            // coroutine was cancelled is dropped.
            if (cont.isActive) cont.resume(result)
        }
    }
