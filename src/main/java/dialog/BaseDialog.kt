/*
 * Drives a LifecycleRegistry owned by the dialog from its create, show and stop callbacks, so work
 * tied to the dialog stops when it closes.
 */
package dialog

import android.app.Dialog
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A Dialog with its own lifecycle: created with the dialog, resumed while shown, destroyed when it
 * closes, so coroutines and LiveData observers of the dialog end with it.
 */
open class BaseDialog(activity: ComponentActivity) : Dialog(activity), LifecycleOwner {

    private val registry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = registry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        // Dialog.onStart runs when the dialog is shown. Moving from CREATED to RESUMED, the
        // registry also dispatches ON_START to observers on the way.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onStop()
    }

    fun showDialog() = show()
}
