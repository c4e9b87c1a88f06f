/*
 * A success delivers both lists together, while a failure delivers only an ErrorReason.
 */
package bind

import com.ixtefen.sdk.android.bind.model.BoundedAccount
import errors.ErrorReason

/**
 * Receives the platforms bound to the logged-in account and the platforms still available to bind.
 */
interface BindingInfoCallback {
    fun onSuccess(boundedAccount: List<BoundedAccount>, availableList: List<Int>)
    fun onFailure(error: ErrorReason)
}
