/*
 * Purchase action that does no work: handleRequest succeeds whatever the request, and prepare and
 * syncPurchases keep the base no-op defaults.
 */
package app.billing

import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import result.ShareResult

class PurchaseStub(billingContext: PurchaseContext) : PurchaseAction(billingContext) {
    /**
     * Always returns ShareResult.success() and ignores params.
     */
    override suspend fun handleRequest(params: PurchaseRequestParams): ShareResult<*> {
        return ShareResult.success()
    }
}
