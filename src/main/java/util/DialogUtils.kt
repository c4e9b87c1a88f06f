/*
 * Reads night mode from an activity's configuration and dismisses dialog fragments that cannot be
 * shown.
 */
package util

import android.app.Activity
import android.app.DialogFragment
import android.content.res.Configuration

/** Whether the activity shows in night mode. */
fun isDarkTheme(activity: Activity): Boolean =
    (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

/** Removes a dialog fragment that can't be shown with its arguments. */
fun DialogFragment.dismissOnError() {
    // Only an attached fragment has a fragment manager. Allowing state loss avoids the exception a
    // dismiss throws after the activity has saved its state.
    if (fragmentManager != null) dismissAllowingStateLoss()
}
