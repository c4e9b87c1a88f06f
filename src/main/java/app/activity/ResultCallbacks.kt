/*
 * Carries a result callback from a starter to a proxy activity through the intent. register stores
 * the callback in a bundle merged into the intent's extras. deliver finds it in the started
 * activity's intent, removes it, then calls it with the result.
 */
package app.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

/**
 * Hands a proxy activity's result to the callback its starter registered in the intent.
 */
object ResultCallbacks : BundleCallbackStore() {

    /**
     * Must run before the intent starts the activity, because the activity reads the callback from
     * its own intent.
     */
    fun register(activity: Activity, intent: Intent, callback: ActivityResultCallback<ActivityResult>) {
        val bundle = Bundle()
        saveCallback(activity, bundle, callback)
        intent.putExtras(bundle)
    }

    @Suppress("UNCHECKED_CAST")
    fun deliver(activity: Activity, result: ActivityResult) {
        // If the activity's intent lacks the key, nothing is delivered.
        val bundle = activity.intent?.extras?.takeIf { it.containsKey(EXTRA_CALLBACK_KEY) } ?: return
        val callback = getCallback(bundle) as? ActivityResultCallback<ActivityResult>
        // Removed before the call, so the entry is gone even if the callback throws. A callback of
        // another type is removed but never called.
        removeCallback(bundle)
        callback?.onActivityResult(result)
    }
}
