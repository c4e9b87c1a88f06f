/*
 * Declares the read-only fields of a payment info request, which PaymentInfoRequestParams
 * implements through its builder.
 */
package com.ixtefen.sdk.android.payment.model

import java.util.Locale

interface PaymentInfoRequestParamsSpec {
    val serverId: Long
    val roleId: Long
    val locale: Locale
    val localizeProductPrice: Boolean
    val itemIds: List<String>
    val appItemIds: List<String>
    val rebateIds: List<String>
    val region: String
    val isOfferPersonalized: Boolean
    val topupLimit: Int?
    val filterNonRebateOptions: Boolean
    val requireRebateCardsInfo: Boolean
}
