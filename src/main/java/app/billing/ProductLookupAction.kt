/*
 * Queries the billing API for the requested item and stores the matching entry in the shared
 * context's productDetails, which BillingInfoSaveAction reads afterwards. syncPurchases updates
 * the transaction record's status for this transaction key.
 */
package app.billing

import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import result.ShareResult as Result

class ProductLookupAction(context: PurchaseContext) : PurchaseAction(context) {

    override suspend fun syncPurchases() {
        billingContext.transactionRecord.updateRecordStatus(billingContext.transactionKey, 2)
    }

    override suspend fun handleRequest(params: PurchaseRequestParams): Result<*> {
        when (val result = billingContext.billingApi.queryPurchases(
            listOf(
                params.itemId
            )
        )) {
            is Result.Failure -> {
                return result
            }

            is Result.Success -> {
                // Only an entry whose productId equals itemId counts, so an empty or non-matching
                // list gives PRODUCT_NOT_FOUND even though the query succeeded.
                result.data.firstOrNull { it.productId == params.itemId }
                    ?.also {
                        billingContext.productDetails = it
                    } ?: return Result.Failure<Nothing>(PaymentError.PRODUCT_NOT_FOUND)
            }
        }
        return Result.success()
    }
}
