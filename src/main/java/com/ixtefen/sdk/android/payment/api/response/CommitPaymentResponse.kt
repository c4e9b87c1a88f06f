/*
 * Result of committing a payment: besides the shared result code, it carries the granted point
 * amount, item name and icon, transaction id, a free-item flag, and any rebate card with its
 * remaining days.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class CommitPaymentResponse : PaymentBaseResponse() {
    @SerializedName("app_point_amount")
    var appPointAmount: Int = 0

    @SerializedName("item_name")
    val itemName: String = ""

    @SerializedName("item_icon")
    val itemIconUrl: String = ""

    @SerializedName("txn_id")
    val commitTxnId: String = ""

    @SerializedName("is_free_item")
    var isFree: Boolean = false

    @SerializedName("rebate_card_id")
    var rebateCardId: Long = 0

    @SerializedName("remaining_days")
    var remainingDays: Int = 0
}
