/*
 * Runs the eligibility check for a purchase. It asks the API service whether the product may be
 * bought with the given request params and stores the answer on the PaymentRecord for the current
 * transaction key. A refusal becomes a PAYMENT_NOT_ALLOWED failure. syncPurchases later sets
 * status 3 on that same record through the manager.
 */
package com.ixtefen.sdk.android.payment

import app.billing.PurchaseAction
import app.billing.PurchaseContext
import result.ShareResult
import errors.ErrorFactory
import com.ixtefen.sdk.android.login.LoginManager2
import com.ixtefen.sdk.android.payment.api.response.PaymentEligibilityResponse
import com.ixtefen.sdk.android.payment.model.PaymentEligibility
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

internal class PurchaseHandler(context: PurchaseContext) : PurchaseAction(context) {
    override suspend fun handleRequest(params: PurchaseRequestParams): ShareResult<*> {
        if (params.region.isEmpty()) {
            // noop
            return ShareResult.success()
        }
        // Product details supply the currency code, product id and micro price, so without them
        // the check fails with SKU_MISSING before the API request is made.
        val skuDetail = billingContext.productDetails ?: return ShareResult.Failure<Nothing>(
            ErrorFactory.create(PaymentError.SKU_MISSING, "SkuDetail not available before eligibility check.")
        )

        val authToken = LoginManager2.getAccessToken()
        val token = billingContext.token
        val result = billingContext.mediator.apiService.createPurchaseRequest(
            token,
            authToken,
            params,
            skuDetail.priceCurrencyCode,
            skuDetail.productId,
            params.topupLimit
        )
        // An API failure is returned as is, without setting eligibility on the record.
        return when (result) {
            is ShareResult.Success -> {
                val response = result.value as PaymentEligibilityResponse
                val paymentEligibility = PaymentEligibility(
                    response,
                    skuDetail.priceCurrencyCode,
                    skuDetail.priceAmountInMicros
                )
                // If no record exists under the transaction key, the eligibility is dropped, but
                // the result still follows response.eligible.
                val paymentRecord =
                    billingContext.mediator.eventManager.getRecord(billingContext.transactionKey)
                paymentRecord?.setEligibility(paymentEligibility)
                if (response.eligible) {
                    ShareResult.success()
                } else {
                    ShareResult.Failure(
                        ErrorFactory.create(
                            PaymentError.PAYMENT_NOT_ALLOWED,
                            "Payment not allowed in region: ${params.region}, currency: ${skuDetail.priceCurrencyCode}, reason: ${response.reason}"
                        )
                    )
                }
            }
            is ShareResult.Failure -> result
        }
    }

    /**
     * updateRecordStatus ignores a null or empty transaction key.
     */
    override suspend fun syncPurchases() {
        billingContext.mediator.eventManager.updateRecordStatus(
            billingContext.transactionKey,
            3
        )
    }
}
