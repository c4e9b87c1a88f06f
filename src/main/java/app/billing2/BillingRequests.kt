/*
 * Wraps four callback-based BillingClient calls as suspend functions so coroutine code can wait
 * for billing results. Each function creates a CompletableDeferred and starts the async call with
 * a listener that completes it with the listener's arguments. It then suspends on await until that
 * listener fires. No state is shared between calls, and the caller supplies a ready BillingClient
 * and built params.
 */
package app.billing2

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CompletableDeferred

// ---------------------------------------------------------------------------
// BillingClient request helpers (suspend functions)
// ---------------------------------------------------------------------------

object BillingRequests {
    @JvmStatic
    suspend fun queryProductDetails(client: BillingClient, params: QueryProductDetailsParams): ProductDetailsResult {
        val deferred = CompletableDeferred<ProductDetailsResult>()
        // Only productDetailsList is kept from the library's result object; its other contents are
        // dropped.
        client.queryProductDetailsAsync(params) { billingResult, productDetailsResult ->
            deferred.complete(ProductDetailsResult(billingResult, productDetailsResult.productDetailsList))
        }
        // If the waiting coroutine is cancelled, await throws, and the listener's later complete
        // call simply goes unread.
        return deferred.await()
    }

    @JvmStatic
    suspend fun queryPurchases(client: BillingClient, params: QueryPurchasesParams): PurchasesResult {
        val deferred = CompletableDeferred<PurchasesResult>()
        client.queryPurchasesAsync(params) { billingResult, purchasesList ->
            deferred.complete(PurchasesResult(billingResult, purchasesList))
        }
        return deferred.await()
    }

    @JvmStatic
    suspend fun consumePurchase(client: BillingClient, params: ConsumeParams): ConsumeResult {
        val deferred = CompletableDeferred<ConsumeResult>()
        // outToken is the purchase token the listener reports and is stored unchanged as
        // ConsumeResult.purchaseToken.
        client.consumeAsync(params) { billingResult, outToken ->
            deferred.complete(ConsumeResult(billingResult, outToken))
        }
        return deferred.await()
    }

    @JvmStatic
    suspend fun acknowledgePurchase(client: BillingClient, params: AcknowledgePurchaseParams): BillingResult {
        val deferred = CompletableDeferred<BillingResult>()
        // Acknowledging reports only a BillingResult, so it is returned directly instead of being
        // wrapped in a result type.
        client.acknowledgePurchase(params) { billingResult ->
            deferred.complete(billingResult)
        }
        return deferred.await()
    }
}
