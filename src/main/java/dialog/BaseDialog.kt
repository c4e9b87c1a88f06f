package dialog

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A dialog with its own lifecycle: created when built, started while shown, destroyed when dismissed.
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
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onStop()
    }

    fun showDialog() = show()
}

/** An indeterminate progress dialog over the activity. */
class ProgressDialogBuilder(private val activity: ComponentActivity) {
    @Suppress("DEPRECATION")
    fun show(): Dialog = ProgressDialog(activity).apply {
        isIndeterminate = true
        setCancelable(false)
        show()
    }
}
