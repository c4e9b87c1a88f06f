/*
 * Supplies a back-press callback that is enabled from creation and does nothing, so back presses
 * are swallowed.
 */
package activityutils

import androidx.activity.OnBackPressedCallback

object BackPressCallbacks {
    /** Consumes back presses while a proxy activity's flow runs; the flow's own UI cancels it. */
    class BackPressCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = Unit
    }
}
