/*
 * One callback for login status changes. Kotlin callers may omit reason, which then defaults to
 * null.
 */
package listener

import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import errors.ErrorReason

/**
 * Hears the status changes of a login session; reason is set for the error statuses.
 */
interface OnLoginListener {
    fun onSessionStatusChanged(status: LoginSessionStatus, reason: ErrorReason? = null)
}
