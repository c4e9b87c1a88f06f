/*
 * Holds one rebate option: its id, the Info describing the offer, and User state such as
 * ownership, validity and remaining days.
 */
package com.ixtefen.sdk.android.payment.model

class RebateOptionItem(
    val id: Long,
    val info: Info,
    val user: User
) {
    class Info(
        val name: String,
        val desc: String,
        val rebateDays: Int,
        val rebateAmount: Int
    )

    class User(
        val owned: Boolean,
        val validToPurchase: Boolean,
        val validToRedeem: Boolean,
        val remainingDays: Int,
    )
}
