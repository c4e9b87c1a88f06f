package app.billing2

import com.android.billingclient.api.BillingResult

/**
 * The list is never null. Elements are untyped and need a cast.
 */
data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<*>)
