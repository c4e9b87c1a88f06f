/*
 * Carries optional eligibility data and a payment step; default() returns no eligibility and step
 * 0.
 */
package com.ixtefen.sdk.android.payment.model

class PaymentExtraInfo(
    val paymentEligibility: PaymentEligibility?,
    val paymentStep: Int,
) {

    companion object {
        internal fun default(): PaymentExtraInfo {
            return PaymentExtraInfo(null, 0)
        }
    }
}
