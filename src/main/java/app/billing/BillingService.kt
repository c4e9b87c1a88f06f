/*
 * Declares the Play Billing operations the payment code relies on, mostly as suspend calls. They
 * cover connecting, querying products and purchases, launching a purchase, then acknowledging or
 * consuming it.
 */
package app.billing

import android.app.Activity
import app.billing2.ConsumeResult
import app.billing2.ProductDetailsResult
import app.billing2.PurchasesResult
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.payment.model.Product
import result.ShareResult

/**
 * Every suspend method completes when the billing client answers. Only endConnection and
 * getConnectionState return their result directly.
 */
interface BillingService {
    suspend fun acknowledgePurchase(purchase: Purchase): BillingResult

    /**
     * The config may be null, so read it only after checking the BillingResult.
     */
    suspend fun getBillingConfig(): Pair<BillingResult, BillingConfig?>

    suspend fun isFeatureSupported(feature: String): Boolean

    fun endConnection()

    fun getConnectionState(): Int

    /**
     * Ties the purchase to the given account id, application id and uid. Success carries no value,
     * only that the flow did not fail.
     */
    suspend fun launchPurchaseFlow(activity: Activity, accountId: String, product: Product, applicationId: Long, uid: Long, isOfferPersonalized: Boolean): ShareResult<Unit>

    /**
     * type selects which kind of purchases to list.
     */
    suspend fun queryPurchases(type: String): PurchasesResult

    suspend fun startConnection(): BillingResult

    /**
     * skuType picks the product type, and ids lists every product to look up in one call.
     */
    suspend fun queryProductDetails(skuType: String, ids: List<String>): ProductDetailsResult

    suspend fun consumePurchase(purchase: Purchase): ConsumeResult
}
