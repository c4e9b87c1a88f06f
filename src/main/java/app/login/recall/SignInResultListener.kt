/*
 * Turns the completion of a Play Games isAuthenticated Task into a ShareResult and resumes the
 * suspended awaitSignIn caller with it.
 */
package app.login.recall

import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import errors.ErrorCodes
import errors.ErrorFactory
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import login.remote.PgsErrorCodes
import result.ShareResult

internal class SignInResultListener(private val cont: CancellableContinuation<ShareResult<*>>) :
    OnCompleteListener<AuthenticationResult> {
    override fun onComplete(task: Task<AuthenticationResult>) {

        // There are three outcomes. An authenticated result gives Success carrying the
        // AuthenticationResult. A completed but unauthenticated result gives NOT_SIGNED_IN. A
        // failed Task gives SIGN_IN_EXCEPTION, which wraps the Task's exception.
        val result = when(task.isSuccessful) {
            true -> {
                // task.result is read only inside this successful branch.
                when (task.result.isAuthenticated) {
                    true -> {
                        ShareResult.Success(task.result)
                    }
                    false -> {
                        ShareResult.Failure(PgsErrorCodes.NOT_SIGNED_IN)
                    }
                }
            }
            false -> {
                ShareResult.Failure(
                    ErrorFactory.fromCause(
                       ErrorCodes.SIGN_IN_EXCEPTION,
                       task.exception
                    )
                )
            }
        }

        // Skipped if the caller was cancelled. An IllegalStateException from resuming a second
        // time is caught and ignored.
        if (cont.isActive) {
            try {
                cont.resume(result)
            } catch (e: IllegalStateException) {
                // continuation 已恢复，忽略
            }
        }
    }
}
