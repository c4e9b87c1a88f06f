/*
 * Bare list of rebate cards, empty when the field is absent.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class RebateOptionsResponse {
    @SerializedName("rebates")
    var rebates: List<PricingResponse.RebateOptionItem> = emptyList()
}
