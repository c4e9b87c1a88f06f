/*
 * Shows a non-cancellable dialog holding a ProgressBar and returns it. Back and outside taps do
 * not close it, so the caller must dismiss it.
 */
package dialog

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

/** A small modal dialog with a spinner, shown while a request runs. */
class ProgressDialogBuilder(private val activity: Activity) {
    fun show(): Dialog = Dialog(activity).apply {
        setContentView(ProgressBar(activity))
        setCancelable(false)
        show()
    }
}
