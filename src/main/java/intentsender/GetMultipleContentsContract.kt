/*
 * Passes the caller's intent through unchanged and wraps the result code and data in an
 * ActivityResult. The caller then checks RESULT_OK and reads the data itself.
 */
package intentsender

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

/**
 * Starts the given chooser intent and returns its result as is.
 */
class GetMultipleContentsContract : ActivityResultContract<Intent, ActivityResult>() {
    override fun createIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult = ActivityResult(resultCode, intent)
}
