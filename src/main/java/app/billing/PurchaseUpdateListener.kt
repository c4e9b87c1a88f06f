/*
 * Billing update listener that, for any response code and any purchase list, ends by calling the
 * inherited notifyChanged.
 */
package app.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.payment.BillingManager
import com.android.billingclient.api.PurchasesUpdatedListener

internal class PurchaseUpdateListener : AbstractProvider(), PurchasesUpdatedListener {

    private val paymentClient: BillingManager = BillingManager(this)

    override fun onPurchasesUpdated(result: BillingResult, list: List<Purchase>?) {
        // A null list is treated as empty, so notifyChanged is still reached.
        val pcList = list ?: emptyList()
        pcList
            .map { purchase -> purchase.products }
            .map { products ->
                products.firstOrNull() ?: ""
            }
        notifyChanged()
    }
}
