/*
 * Describes an item obtained through a committed payment, given field by field or taken from a
 * CommitPaymentResponse together with a caller-supplied SKU.
 */
package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse

class PurchasedItemInfo internal constructor(
    val itemSku: String,
    val itemName: String,
    val itemIconUrl: String,
    val appPointAmount: Int,
    val isPromotion: Boolean
) {
    /**
     * isPromotion takes the response's isFree flag, and the SKU comes from the caller rather than
     * the response.
     */
    internal constructor(itemSku: String, response: CommitPaymentResponse) : this(
        itemSku = itemSku,
        itemName = response.itemName,
        itemIconUrl = response.itemIconUrl,
        appPointAmount = response.appPointAmount,
        isPromotion = response.isFree
    )
}
