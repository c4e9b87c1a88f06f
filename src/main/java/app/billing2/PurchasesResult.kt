package app.billing2

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * The list is never null.
 */
data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)
