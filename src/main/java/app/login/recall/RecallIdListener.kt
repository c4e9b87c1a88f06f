/*
 * Turns the result of a Play Games requestRecallAccess Task into a ShareResult and resumes the
 * suspended recall-id request with it.
 */
package app.login.recall

import com.google.android.gms.games.RecallAccess
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import errors.ErrorFactory
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import login.remote.PgsErrorCodes
import result.ShareResult

internal class RecallIdListener(private val cont: CancellableContinuation<ShareResult<*>>) :
    OnCompleteListener<RecallAccess> {
    override fun onComplete(task: Task<RecallAccess>) {
        // The && short-circuits, so task.result is read only when the Task succeeded. An empty
        // sessionId also counts as failure.
        val result = when (task.isSuccessful && task.result.sessionId.isNotEmpty()) {
            true -> {
                ShareResult.Success(task.result.sessionId)
            }
            false -> {
                // The message falls back to fixed text when there is no exception or the exception
                // has no localized message.
                ShareResult.Failure(
                    ErrorFactory.create(
                        PgsErrorCodes.RECALL_ID_FAILED,
                        task.exception?.localizedMessage ?: "get RecallId failed"
                    )
                )
            }
        }

        // Resumes only while the continuation is active, so a cancelled caller is skipped. A
        // repeated resume throws IllegalStateException, which is ignored here.
        if (cont.isActive) {
            try {
                cont.resume(result)
            } catch (e: IllegalStateException) {
                // continuation 已恢复，忽略
            }
        }
    }
}
