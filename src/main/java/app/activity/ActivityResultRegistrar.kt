/*
 * Lets code that holds an activity register for results either the usual way, forwarded to the
 * activity, or directly on a registry under a fresh key.
 */
package app.activity

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import java.util.concurrent.atomic.AtomicInteger

/**
 * The activity's ActivityResultCaller, plus registration after STARTED (unregister when done).
 */
class ActivityResultRegistrar(activity: ComponentActivity) : ActivityResultCaller by activity {

    /**
     * Each call takes the next number, giving keys such as registrar_1 and registrar_2. The
     * registry holds the callback under that key until the launcher is unregistered.
     */
    fun <I, O> register(
        contract: ActivityResultContract<I, O>,
        registry: ActivityResultRegistry,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> = registry.register("registrar_" + next.incrementAndGet(), contract, callback)

    private companion object {
        // Shared by every registrar in the process, so no two launchers get the same key.
        val next = AtomicInteger()
    }
}
