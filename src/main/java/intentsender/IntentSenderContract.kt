/*
 * Adapts an IntentSenderRequest to the Activity Result API. The request is packed into an intent
 * under a fixed action and extra key, and whatever result code and data come back are wrapped as
 * an ActivityResult without interpretation.
 */
package intentsender

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract

/**
 * An [ActivityResultContract] to launch an [android.content.IntentSender].
 *
 * To use this contract you need to prepare an [IntentSenderRequest] beforehand.
 */
class IntentSenderContract : ActivityResultContract<IntentSenderRequest, ActivityResult>() {
    override fun createIntent(context: Context, input: IntentSenderRequest): Intent {
        return Intent(ACTION_INTENT_SENDER_REQUEST)
            .putExtra(
                EXTRA_INTENT_SENDER_REQUEST,
                input
            )
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        // resultCode and intent pass through unchanged, including a null intent.
        return ActivityResult(resultCode, intent)
    }

    companion object {
        const val ACTION_INTENT_SENDER_REQUEST =
            "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"

        const val EXTRA_INTENT_SENDER_REQUEST =
            "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST"
    }
}
