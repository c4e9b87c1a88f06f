package app.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

abstract class PurchaseUpdateDispatcher : PurchasesUpdatedListener {

    override fun onPurchasesUpdated(result: BillingResult, list: List<Purchase>?) {
        // Routes by the response code. Values 0, 1 and 7 each go to their own handler, and every other value
        // goes to onPurchaseError, the only handler that also gets the BillingResult.
        when (result.responseCode) {
            0 -> {
                onPurchaseSuccess(list)
            }
            1 -> {
                onUserCancelled(list)
            }
            7 -> {
                onItemAlreadyOwned(list)
            }
            else -> {
                onPurchaseError(result, list)
            }
        }
    }

    abstract fun onPurchaseSuccess(list: List<Purchase>?)

    abstract fun onPurchaseError(result: BillingResult, list: List<Purchase>?)

    abstract fun onUserCancelled(list: List<Purchase>?)

    abstract fun onItemAlreadyOwned(list: List<Purchase>?)

}
