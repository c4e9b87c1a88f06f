/*
 * Base for purchase steps sharing one PurchaseContext: subclasses must implement handleRequest,
 * while prepare and syncPurchases default to doing nothing.
 */
package app.billing

import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import result.ShareResult

abstract class PurchaseAction(protected val billingContext: PurchaseContext) {

    open suspend fun prepare() {}

    abstract suspend fun handleRequest(params: PurchaseRequestParams): ShareResult<*>

    open suspend fun syncPurchases() {}

}
