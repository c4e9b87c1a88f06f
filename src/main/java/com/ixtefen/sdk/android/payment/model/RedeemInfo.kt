/*
 * Copies a RedeemResponse into plain fields and converts each entry of its redeem list into a
 * RedeemResult that keeps the rebate id, app points and remaining days.
 */
package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.RedeemResponse

class RedeemInfo(response: RedeemResponse) {
    class RedeemResult(response: RedeemResponse.RedeemResult) {
        val rebateId = response.rebateId
        val appPoint = response.appPoint
        val remainingDays = response.remainingDays
    }

    val totalRedeemed: Int = response.totalRedeemed
    val errorMessage: String = response.error
    val redeemList: List<RedeemResult> = response.redeemList.map { RedeemResult(it) }
}
