/*
 * Validates a request's game data, then uses the payment cache and the account's existing
 * purchases to decide between storing the game data for this transaction and refusing with
 * PURCHASE_EXISTS. The cache is read before any purchase query, and a missing cache entry goes
 * straight to saving. syncPurchases marks the transaction with status 1.
 */
package app.billing

import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import errors.ErrorFactory
import result.ShareResult

class PurchaseRecovery(billingContext: PurchaseContext) : PurchaseAction(billingContext) {
    override suspend fun syncPurchases() {
        billingContext.transactionRecord.updateRecordStatus(billingContext.transactionKey, 1)
    }


    override suspend fun handleRequest(params: PurchaseRequestParams): ShareResult<*> {
        // Null game data counts as length 0, so only strings longer than 1024 characters fail;
        // exactly 1024 passes.
        if ((params.gameData?.length ?: 0) > 1024) {
            return ShareResult.Failure<Nothing>(
                ErrorFactory.create(
                    PaymentError.GAME_DATA_TOO_LONG,
                    "The length of the game data exceeds the limit."
                )
            )
        }
        // With no cached entry for this item, the game data is saved under the transaction key and
        // success is returned without querying purchases.
        val cachedGameData = billingContext.mediator.paymentCache.getGameData(params.itemId)
            ?: run {
                billingContext.mediator.paymentCache.saveGameData(
                    params.itemId,
                    params.gameData,
                    billingContext.transactionKey
                )
                return ShareResult.success()
            }

        return when (val shareResult =
            findPurchaseByProduct(params.itemId)) {
            is ShareResult.Success<*> -> {
                // Success may carry null when no owned purchase lists this product, which leads to
                // the save branch below.
                val purchase = shareResult.value as Purchase?
                val orderId = cachedGameData.orderId?.takeIf { it.isNotEmpty() }
                when {
                    purchase != null -> {
                        // A non-empty cached order id that differs from the purchase's orderId drops
                        // the cached entry. Either way, an existing purchase returns
                        // PURCHASE_EXISTS.
                        if (orderId != null && purchase.orderId != orderId) {
                            billingContext.mediator.paymentCache.removeGameData(
                                params.itemId
                            )
                        }
                        ShareResult.Failure(PaymentError.PURCHASE_EXISTS)
                    }

                    else -> {
                        // No matching purchase, so the request's game data is saved for this item
                        // under the current transaction key.
                        billingContext.mediator.paymentCache.saveGameData(
                            params.itemId,
                            params.gameData,
                            billingContext.transactionKey
                        )
                        ShareResult.success()
                    }
                }
            }

            is ShareResult.Failure -> shareResult // this is failure
        }
    }

    /**
     * Queries every purchase and flattens the lists held as the result map's values into one list.
     * Returns the first purchase whose products include productId, or Success(null) if none does;
     * a query failure is returned unchanged.
     */
    private suspend fun findPurchaseByProduct(productId: String): ShareResult<*> {

        val purchasesResult = billingContext.billingApi.queryAllPurchases()

        return when (purchasesResult) {

            is ShareResult.Failure -> purchasesResult // this is failure

            is ShareResult.Success<*> -> {
                val map = purchasesResult.value as Map<*, *>
                val list = mutableListOf<Purchase>()
                for (entry in map) {
                    list.addAll(entry.value as Iterable<Purchase>)
                }
                ShareResult.Success(list.firstOrNull { purchase ->
                    purchase.products.contains(productId)
                })
            }
        }
    }

}
