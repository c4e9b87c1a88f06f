/*
 * Gson payload for an app-item query: an error string read through TokenErrorTypeAdapter, and the
 * item list, which stays empty when the field is absent.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.login.api.TokenErrorTypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class AppItemResponse {
    @JsonAdapter(TokenErrorTypeAdapter::class)
    @SerializedName("error")
    var error: String? = null

    @SerializedName("app_items")
    var data: List<PricingResponse.PaymentAppItem> = emptyList()
}
