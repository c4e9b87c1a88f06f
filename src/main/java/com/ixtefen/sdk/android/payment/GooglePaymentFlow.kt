package com.ixtefen.sdk.android.payment

import android.app.Activity
import app.billing.PurchaseUpdateDispatcher
import app.billing.isPurchased
import app.billing.obfuscatedAccountId
import app.billing.obfuscatedProfileId
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.model.ConsumptionFailure
import com.ixtefen.sdk.android.payment.model.OneTimeProduct
import com.ixtefen.sdk.android.payment.model.SubscriptionProduct
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.PurchasedItemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import errors.ErrorCodes
import errors.ErrorFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import logging.LogUtils
import result.ShareResult
import session.SessionProvider

/**
 * The Google Play payment flow: runs the purchase steps, then commits each purchase Play reports to
 * the shop server and consumes (one-time) or acknowledges (subscription) it.
 */
class GooglePaymentFlow private constructor(private val mediator: AbstractPaymentService) : PaymentFlow {
    /**
     * SupervisorJob keeps one failed delivery coroutine from cancelling the others; work starts on
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Volatile
    private var recordCount = 0

    /** Play's purchase updates: each result goes to the payment record the purchase was launched for. */
    val purchaseListener: PurchaseUpdateDispatcher = object : PurchaseUpdateDispatcher() {
        // Each purchase gets its own coroutine, so several purchases in one update are delivered
        // concurrently; a null list does nothing.
        override fun onPurchaseSuccess(list: List<Purchase>?) {
            list.orEmpty().forEach { purchase ->
                scope.launch {
                    // The record is looked up before delivery, and delivery still runs when none
                    // matches, committing and settling the purchase with the result going nowhere.
                    val record = recordOf(purchase)
                    val token = SessionProvider.getToken()
                    // Without a session the purchase is neither committed nor settled, but any
                    // matching record is still failed with NOT_LOGGED_IN.
                    val result = if (token == null) {
                        ShareResult.Failure(ErrorCodes.NOT_LOGGED_IN)
                    } else {
                        deliver(token, purchase).let { delivered ->
                            when (delivered) {
                                is ShareResult.Success -> ShareResult.Success(TransactionInfo(purchase.quantity, delivered.value))
                                is ShareResult.Failure -> ShareResult.Failure<Nothing>(delivered.error)
                            }
                        }
                    }
                    // Notification goes only through what removeRecord returns, so a record it no
                    // longer holds, for example one already taken by failLatest, is not notified
                    // twice.
                    record?.let { mediator.eventManager.removeRecord(it.key) }?.notifyResult(result)
                }
            }
        }

        // The purchase list is not consulted and the most recent record is failed, so with two
        // pending purchases only the newer one is notified.
        override fun onPurchaseError(result: BillingResult, list: List<Purchase>?) =
            failLatest(ErrorFactory.create(PaymentError.PURCHASE_UPDATE_FAILED, "Purchase failed, code: ${result.responseCode} ${result.debugMessage}"))

        // Cancellation shares PURCHASE_UPDATE_FAILED with billing errors, and only the message
        // tells them apart.
        override fun onUserCancelled(list: List<Purchase>?) =
            failLatest(ErrorFactory.create(PaymentError.PURCHASE_UPDATE_FAILED, "Purchase cancelled by user"))

        override fun onItemAlreadyOwned(list: List<Purchase>?) = failLatest(PaymentError.PURCHASE_EXISTS)
    }

    /**
     * Declared after purchaseListener because property initializers run in order; placed above it,
     * create would receive null.
     */
    private val billingManager: BillingManager = BillingManager.create(purchaseListener)

    private fun recordOf(purchase: Purchase): PaymentManager.PaymentRecord? =
        purchase.obfuscatedAccountId?.let { mediator.eventManager.getRecord(it) }

    private fun failLatest(error: errors.ErrorReason) {
        val record = mediator.eventManager.getLatestRecord() ?: return
        mediator.eventManager.removeRecord(record.key)?.notifyResult(ShareResult.Failure<Unit>(error))
    }

    /** Commits [purchase] to the shop server, then consumes or acknowledges it; the server's answer on success. */
    private suspend fun deliver(token: AuthToken, purchase: Purchase): ShareResult<CommitPaymentResponse> {
        // Only the first product id is used; an empty product list gives empty text.
        val productId = purchase.products.firstOrNull().orEmpty()
        val key = purchase.obfuscatedAccountId.orEmpty()
        // The profile id was set to "serverId#roleId" when the flow was launched.
        val ids = purchase.obfuscatedProfileId?.split("#")?.takeIf { it.size == 2 }
        // This fills in both server and role when the profile id is missing or does not split into
        // exactly two parts, such as "12#34#5"; "12#34" gives server 12 and role 34.
        val user = mediator.eventManager.getLastUserInfo()
        val transaction = mediator.paymentCache.getCurrencyAndRegion(key, productId)
        val gameData = mediator.paymentCache.getGameData(productId)?.gameData
        // The mediator must be a GooglePaymentMediator, or this cast throws ClassCastException.
        val commit = (mediator as GooglePaymentMediator).purchaseGoogle(
            token,
            ids?.get(0) ?: user.serverId,
            ids?.get(1) ?: user.roleId,
            purchase,
            transaction.currency,
            transaction.region,
            transaction.priceAmountMicro,
            gameData,
        )
        // A failed commit returns before settling, so the purchase stays unconsumed and
        // unacknowledged in Play, where a later redeem, which delivers every purchased item its
        // query returns, may pick it up again.
        if (commit is ShareResult.Failure) return commit
        // Game data is dropped once the commit succeeds, even if settling then fails.
        mediator.paymentCache.removeGameData(productId)
        // Only a cached SUBS type is acknowledged; any other type, or none, is consumed.
        val settled = if (mediator.paymentCache.getProductType(productId) == BillingClient.ProductType.SUBS) {
            billingManager.acknowledgePurchase(purchase)
        } else {
            billingManager.consumePurchase(purchase)
        }
        // A settle failure fails the whole delivery even though the server commit already
        // succeeded.
        return when (settled) {
            is ShareResult.Success -> commit
            is ShareResult.Failure -> ShareResult.Failure<Nothing>(settled.error)
        }
    }

    override fun updateRecordCount(count: Int) {
        recordCount = count
        // With no purchase in flight the Play connection is not needed any more.
        if (count == 0) billingManager.endConnection()
    }

    /**
     * Purchases are delivered one at a time. A query failure aborts the scan, but per-item
     * failures are collected, so three owned items with one failed commit give two successes and
     * one failure inside a Success.
     */
    override suspend fun redeem(activity: Activity, token: AuthToken): ShareResult<ScanResult> {
        val owned = billingManager.queryAllPurchases()
        if (owned is ShareResult.Failure) return ShareResult.Failure(owned.error)
        val succeed = mutableListOf<PurchasedItemInfo>()
        val failed = mutableListOf<ConsumptionFailure>()
        (owned as ShareResult.Success).value.values.flatten().filter { it.isPurchased }.forEach { purchase ->
            val sku = purchase.products.firstOrNull().orEmpty()
            when (val delivered = deliver(token, purchase)) {
                is ShareResult.Success -> succeed.add(PurchasedItemInfo(sku, delivered.value))
                is ShareResult.Failure -> failed.add(ConsumptionFailure(sku, delivered.error))
            }
        }
        return ShareResult.Success(ScanResult(succeed, failed))
    }

    override suspend fun pay(
        activity: Activity,
        key: String,
        token: AuthToken,
        params: PurchaseRequestParams,
        callback: PaymentFacade.ResultCallback,
    ): ShareResult<Unit> {
        val result = PurchaseFlow.create(activity, key, mediator, token, params, billingManager).processPurchase()
        LogUtils.debug("purchase flow of ${params.itemId}: $result")
        @Suppress("UNCHECKED_CAST")
        return result as ShareResult<Unit>
    }

    override suspend fun localizePrices(activity: Activity, channels: List<PaymentChannel>): ShareResult<List<PaymentChannel>> {
        // Item ids are deduplicated across channels before a single query, so channels {x, y} and
        // {y} query x and y once each.
        val ids = channels.flatMap { channel -> channel.items.map { it.itemId } }.distinct()
        val products = billingManager.queryPurchases(ids)
        if (products is ShareResult.Failure) return ShareResult.Failure(products.error)
        val byId = (products as ShareResult.Success).value.associateBy { it.productId }
        // Items Play does not return keep their original prices; a subscription takes its standard
        // offer's price.
        return ShareResult.Success(channels.map { channel ->
            channel.copy(channel.items.map { item ->
                byId[item.itemId]?.let { product ->
                    item.copy(
                        price = if (product is OneTimeProduct) product.price else (product as SubscriptionProduct).standardOffer.price,
                        priceCode = product.priceCurrencyCode,
                        microPrice = product.priceAmountInMicros,
                    )
                } ?: item
            })
        })
    }

    override suspend fun fetchChannels(): ShareResult<String> = billingManager.getCountryCode()

    companion object {
        fun create(mediator: AbstractPaymentService): GooglePaymentFlow = GooglePaymentFlow(mediator)
    }
}
