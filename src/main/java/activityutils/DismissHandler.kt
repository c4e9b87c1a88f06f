/*
 * Turns an activity's final destruction into a callback. An observer on the activity's lifecycle
 * fires on ON_DESTROY, unless the activity is being re-created for a configuration change.
 */
package activityutils

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** A proxy activity going away for good (not re-created for a configuration change). */
class DismissEvent(val activity: Activity)

/**
 * Calls [onDismiss] when the activity is destroyed for good, so a proxy that ends without a result
 * can still answer its caller.
 */
fun ComponentActivity.setDismissHandler(onDismiss: (DismissEvent) -> Unit) {
    /**
     * Each call adds another observer, so handlers set twice both run. Rotation also destroys the
     * activity, and the isChangingConfigurations check keeps that from counting as a dismissal.
     */
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY && !isChangingConfigurations) onDismiss(DismissEvent(this))
    })
}

/**
 * Same as setDismissHandler, for callers that do not need the event.
 */
fun ComponentActivity.onDismiss(block: () -> Unit) = setDismissHandler { block() }
