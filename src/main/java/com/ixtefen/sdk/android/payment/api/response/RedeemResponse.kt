/*
 * Reply to a redeem call: the total redeemed plus, per rebate card, the points and remaining days.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class RedeemResponse : PaymentBaseResponse() {
    @SerializedName("total_redeemed")
    var totalRedeemed: Int = 0

    @SerializedName("redeemed")
    val redeemList: List<RedeemResult> = emptyList()

    /**
     * One entry per redeemed rebate card.
     */
    class RedeemResult {
        @SerializedName("app_point_amount")
        var appPoint: Int = 0

        @SerializedName("remaining_days")
        var remainingDays: Int = 0

        @SerializedName("rebate_card_id")
        var rebateId: Long = 0
    }
}
