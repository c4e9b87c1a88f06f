package app.billing

import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import defaults.DefaultResults
import outcome.ShareResult

class PurchaseStub(billingContext: PurchaseContext) : PurchaseAction(billingContext) {
    /**
     * Always returns DefaultResults.create() and ignores params.
     */
    override suspend fun handleRequest(params: PurchaseRequestParams): ShareResult {
        return DefaultResults.create()
    }
}
