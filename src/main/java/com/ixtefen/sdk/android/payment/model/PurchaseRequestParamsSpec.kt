/*
 * Declares the read-only fields of a purchase request; topupLimit and gameData are the only ones
 * allowed to be null.
 */
package com.ixtefen.sdk.android.payment.model

import java.util.Locale

interface PurchaseRequestParamsSpec {
    val serverId: Long
    val roleId: Long
    val locale: Locale
    val isOfferPersonalized: Boolean
    val itemId: String
    val eventId: String
    val region: String
    val eventTxnId: String
    val topupLimit: Int?
    val gameData: String?
}
