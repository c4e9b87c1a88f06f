/*
 * Copies the looked-up product's currency code, micro-unit price and the request's region into the
 * payment cache under the transaction key, then stores the product's type under its product ID. It
 * reads productDetails from the shared context, which ProductLookupAction fills in, and fails with
 * PRODUCT_NOT_FOUND while that field is still null.
 */
package app.billing

import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.model.OneTimeProduct
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import result.ShareResult as Result
import errors.ErrorFactory

class BillingInfoSaveAction(context: PurchaseContext) : PurchaseAction(context) {

    override suspend fun handleRequest(params: PurchaseRequestParams): Result<*> {
        val skuDetail = billingContext.productDetails ?: return Result.Failure<Nothing>(
            ErrorFactory.create(
                PaymentError.PRODUCT_NOT_FOUND,
                "Cannot save billing info because skuDetail is missing."
            )
        )

        val productId = skuDetail.productId
        val currencyCode = skuDetail.priceCurrencyCode
        val priceMicros = skuDetail.priceAmountInMicros
        val region = params.region

        billingContext.mediator.paymentCache.saveCurrencyAndRegion(
            productId,
            billingContext.transactionKey,
            currencyCode,
            region,
            priceMicros
        )

        // Any product that is not a OneTimeProduct is stored as "subs", so every other Product
        // subtype counts as a subscription.
        val type = when (skuDetail) {
            is OneTimeProduct -> "inapp"
            else -> "subs"
        }

        billingContext.mediator.paymentCache.saveProductType(productId, type)

        return Result.success()
    }
}
