/*
 * Maps an activity result, plus the value the proxy produced, into the SDK's success-or-failure
 * result.
 */
package activityutils

import android.app.Activity
import androidx.activity.result.ActivityResult
import errors.ErrorReason
import result.ShareResult

object ResultFactory {
    @JvmField
    val CANCELLED = ErrorReason(-100, "Cancelled")

    /** RESULT_OK with a value is a success; anything else fails with [error], else CANCELLED. */
    fun <T> create(result: ActivityResult, value: T?, error: ErrorReason?): ShareResult<T> =
        if (result.resultCode == Activity.RESULT_OK && value != null) ShareResult.Success(value)
        else ShareResult.Failure(error ?: CANCELLED)
}
