/*
 * Eligibility check reply: a flag with its reason, plus remaining, per-transaction and total
 * spending limits, all in local currency.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class PaymentEligibilityResponse : PaymentBaseResponse() {
    @SerializedName("eligibility")
    var eligible: Boolean = false

    @SerializedName("remaining_amount_in_local_currency")
    var remainingAmountInLocalCurrency: Double = 0.0

    @SerializedName("single_limit_amount_in_local_currency")
    var singleLimitAmountInLocalCurrency: Double = 0.0

    @SerializedName("total_limit_in_local_currency")
    var totalLimitInCurrency: Double = 0.0

    @SerializedName("eligibility_reason")
    var reason: String = ""
}
