/*
 * Launches the billing flow for the product held in the shared purchase context, passing the
 * request's server id, role id and personalized-offer flag. It reduces the outcome to an empty
 * success or the API's failure, and syncPurchases marks the transaction with status 4.
 */
package app.billing

import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import errors.ErrorFactory
import result.ShareResult

class LaunchBillingFlow(billingContext: PurchaseContext) : PurchaseAction(billingContext) {


    override suspend fun handleRequest(params: PurchaseRequestParams): ShareResult<*> {
        // Without product details the billing API is never called; the action fails at once with
        // PRODUCT_UNAVAILABLE.
        val productDetails = billingContext.productDetails ?:
        return ShareResult.Failure<Nothing>(
            ErrorFactory.create(
                PaymentError.PRODUCT_UNAVAILABLE,
                "SkuDetail not available before launching billing flow."
            )
        )
        // A success is replaced by an empty success and its value is not passed on; a failure is
        // returned unchanged.
        return when (val shareResult = billingContext.billingApi.launchBillingFlow(
            billingContext.activity,
            billingContext.transactionKey,
            productDetails,
            params.serverId,
            params.roleId,
            params.isOfferPersonalized
        )) {
            is ShareResult.Success<*> -> {
                val token = shareResult.value
                ShareResult.success()
            }
            is ShareResult.Failure ->  shareResult
        }
    }

    /**
     * Records state 4 for this transaction through the purchase's transaction record.
     */
    override suspend fun syncPurchases() {
        billingContext.transactionRecord.updateRecordStatus(
                billingContext.transactionKey,
                4
            )
    }
}
