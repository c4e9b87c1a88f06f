/*
 * Groups the purchases that succeeded and those that failed during one scan.
 */
package com.ixtefen.sdk.android.payment.model

import java.util.Objects

class ScanResult(
    val succeedPurchases: List<PurchasedItemInfo>,
    val failedPurchases: List<ConsumptionFailure>,
) {
    /**
     * Compares both lists element by element in order, and hashCode hashes the same two lists, so
     * equal results hash alike.
     */
    override fun equals(other: Any?) = this === other || (other is ScanResult &&
        succeedPurchases == other.succeedPurchases &&
        failedPurchases == other.failedPurchases)

    override fun hashCode() = Objects.hash(succeedPurchases, failedPurchases)
}
