/*
 * Adapts ActivityCallbacksRegistry's destroy callback to a DumpResultListener.Registration.
 */
package ui

import android.app.Activity
import app.lifecycle.ActivityCallbacksRegistry
import lifecycle.DumpResultListener

/**
 * Calls [onDestroyed] when this activity is destroyed (finishing or recreated).
 */
fun Activity.observeLifecycle(onDestroyed: (Activity) -> Unit): DumpResultListener.Registration {
    val unregister = ActivityCallbacksRegistry.onDestroyed(this, onDestroyed)
    // Invoking the returned Registration calls the unregister function the registry handed back.
    return DumpResultListener.Registration { unregister() }
}
