/*
 * States whether a payment is allowed and gives its local-currency limits, built from an
 * eligibility response plus a currency code and price supplied by the caller.
 */
package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.PaymentEligibilityResponse

data class PaymentEligibility(
    val eligible: Boolean,
    val reason: String,
    val totalLimitInLocalCurrency: Double,
    val remainingAmountInLocalCurrency: Double,
    val currencyCode: String,
    val priceAmountMicros: Long = 0,
    val singleLimitAmountInLocalCurrency: Double,
) {
    /**
     * The response's totalLimitInCurrency fills totalLimitInLocalCurrency, while the currency code
     * and price come from the caller rather than the response.
     */
    constructor(
        response: PaymentEligibilityResponse,
        currencyCode: String,
        priceAmountMicros: Long,
    ) : this(
        response.eligible,
        response.reason,
        response.totalLimitInCurrency,
        response.remainingAmountInLocalCurrency,
        currencyCode,
        priceAmountMicros,
        response.singleLimitAmountInLocalCurrency,
    )

}
