/*
 * Turns the completion of a Play Games signIn Task into a ShareResult holding either unit or a
 * failure, and resumes the suspended checkSignedIn caller with it.
 */
package app.login.recall

import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import errors.ErrorFactory
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import login.remote.PgsErrorCodes
import result.ShareResult

internal class SignedInListener(private val cont: CancellableContinuation<ShareResult<*>>) :
    OnCompleteListener<AuthenticationResult> {
    override fun onComplete(task: Task<AuthenticationResult>) {
        // A failed Task and a completed but unauthenticated one both give the same SIGN_IN_FAILED
        // error, with no cause attached. The short-circuit keeps task.result unread when the Task
        // failed.
        val result = when (task.isSuccessful && task.result.isAuthenticated) {
            true -> {
                ShareResult.unit()
            }
            false -> {
                ShareResult.Failure(
                    ErrorFactory.create(PgsErrorCodes.SIGN_IN_FAILED, "PGS SignIn Failed")
                )
            }
        }

        // Skipped if the caller was cancelled. An IllegalStateException from a repeated resume is
        // ignored.
        if (cont.isActive) {
            try {
                cont.resume(result)
            } catch (e: IllegalStateException) {
                // continuation 已恢复，忽略
            }
        }
    }
}
