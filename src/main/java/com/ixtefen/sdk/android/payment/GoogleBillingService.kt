/*
 * Wraps the Play Billing client behind BillingService and turns its callback-based calls into
 * suspending functions. The factory builds the client with the caller's purchase listener, and
 * that listener receives purchase outcomes. startConnection is awaited before the other requests.
 * Acknowledge, consume and both queries go through the private retry helper, which wraps each
 * result type in a RetryResult so that one loop can read its response code and repeat transient
 * failures. Launching the purchase flow, reading the billing config and checking features each
 * make a single attempt.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import app.billing.BillingService
import com.android.billingclient.api.AcknowledgePurchaseParams
import app.billing2.BillingRequests
import com.android.billingclient.api.ConsumeParams
import app.billing2.ConsumeResult
import app.billing2.ProductDetailsResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener as PurchaseUpdateListener
import app.billing2.PurchasesResult
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.BillingClientStateListener as SetupListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.BillingConfig
import com.ixtefen.sdk.android.payment.model.Product
import com.ixtefen.sdk.android.payment.model.SubscriptionProduct
import core.AppContextHolder
import result.ShareResult
import kotlinx.coroutines.Dispatchers
import errors.ErrorFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import logging.LogUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume

class GoogleBillingService(
  private val client: BillingClient
) : BillingService {
  companion object {
    /**
     * Pending purchases are enabled for one-time products only, and every purchase update goes to
     * onPurchaseUpdate, not to the suspend calls here.
     */
    fun create(onPurchaseUpdate: PurchaseUpdateListener): BillingService {
      val client = BillingClient.newBuilder(AppContextHolder.context)
        .setListener(onPurchaseUpdate)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()
      return GoogleBillingService(client)
    }
  }

  /**
   * Sends a request through the billing client and suspends the coroutine until its listener
   * delivers the billing result together with the returned data.
   */

  override suspend fun getBillingConfig(): Pair<BillingResult, BillingConfig?> {
    return suspendCancellableCoroutine {
      client.getBillingConfigAsync(
        GetBillingConfigParams.newBuilder().build(),
        object : BillingConfigResponseListener {
          override fun onBillingConfigResponse(result: BillingResult, data: BillingConfig?) {
            // A late or repeated callback after cancellation is dropped, and the catch absorbs a
            // second resume on a continuation that has already been resumed.
            if (it.isActive) {
              try {
                it.resume(result to data)
              } catch (ignore: IllegalStateException) {
              }
            }
          }
        }
      )
    }
  }

  @Suppress("MagicNumber")
  override suspend fun launchPurchaseFlow(
    activity: Activity,
    accountId: String,
    product: Product,
    applicationId: Long,
    uid: Long,
    isOfferPersonalized: Boolean
  ): ShareResult<Unit> {

    // Perform the purchase.
    val productDetailsParams =
      listOf(BillingFlowParams.ProductDetailsParams.newBuilder().apply {
        setProductDetails(product.productDetails)
        // Subscriptions need an offer token and always use the standard offer, while one-time
        // products send their details alone.
        if (product is SubscriptionProduct) {
          setOfferToken(product.standardOffer.token)
        }
      }.build())

    val purchaseParams =
      BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(productDetailsParams)
        .setObfuscatedAccountId(accountId)
        .setObfuscatedProfileId("$applicationId#$uid")
        .setIsOfferPersonalized(isOfferPersonalized)
        .build()

    val result = client.launchBillingFlow(activity, purchaseParams)
    // Code 0 is the library's OK code, and it only means the flow opened: the purchase result
    // arrives later through the listener given to create.
    return if (result.responseCode == 0) {
      ShareResult.success()
    } else {
      // Code 7 with debug message "x" reads "code: 7, msg: x", and an empty or null debug message
      // drops the ", msg" suffix.
      ShareResult.Failure(
        ErrorFactory.create(
          PaymentError.BILLING_FLOW_LAUNCH_FAILED, "Failed to launch billing flow, code: ${result.responseCode}${
            result.debugMessage?.takeIf { it.isNotEmpty() }?.let { ", msg: $it" } ?: ""
          }"
        )
      )

    }
  }

  /**
   * The log tag lists the purchase's product ids joined by commas.
   */
  override suspend fun acknowledgePurchase(purchase: Purchase): BillingResult =
    retry("acknowledging ${purchase.products.joinToString(",")}") {
      RetryResult.Billing(
        BillingRequests.acknowledgePurchase(
          client,
          AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        )
      )
    }

  /**
   * Any non-zero response code, including a disconnected client, reports false after a warning.
   */
  override suspend fun isFeatureSupported(feature: String): Boolean {
    val result = client.isFeatureSupported(feature)
    return if (result.responseCode == 0) {
      true
    } else {
      LogUtils.warn("GoogleBilling isSubscriptionSupported: ${result.debugMessage}")
      false
    }
  }

  /**
   * Starts the billing connection and suspends the coroutine until the setup finishes or the service disconnects.
   */
  override suspend fun startConnection(): BillingResult =
    suspendCancellableCoroutine {
      client.startConnection(object : SetupListener {
        // Setup-finished and disconnected can both fire for one connection attempt, and this flag
        // lets only the first of them resume the coroutine.
        private val notified = AtomicBoolean(false)
        override fun onBillingServiceDisconnected() {
          @Suppress("MagicNumber")
          if (notified.compareAndSet(false, true)) {
            val result = with(BillingResult.newBuilder()) {
              // A disconnect before setup finishes is reported as code 6, the library's generic
              // error, which retry also treats as transient.
              setResponseCode(6)
              build()
            }
            if (it.isActive) {
              try {
                it.resume(result)
              } catch (ignore: IllegalStateException) {
              }
            }
          }
        }

        override fun onBillingSetupFinished(result: BillingResult) {
          if (notified.compareAndSet(false, true)) {
            if (it.isActive) {
              try {
                it.resume(result)
              } catch (ignore: IllegalStateException) {
              }
            }
          }
        }
      })
    }

  //region Helper methods and classes.
  private sealed class RetryResult {
    abstract val value: Any
    abstract fun responseCode(): Int

    class ProductDetails(private val data: ProductDetailsResult) : RetryResult() {
      override val value: ProductDetailsResult get() = data
      override fun responseCode(): Int = data.billingResult.responseCode
    }

    class Purchases(private val data: PurchasesResult) : RetryResult() {
      override val value: PurchasesResult get() = data
      override fun responseCode(): Int = data.billingResult.responseCode
    }

    class Consume(private val data: ConsumeResult) : RetryResult() {
      override val value: ConsumeResult get() = data
      override fun responseCode(): Int = data.billingResult.responseCode
    }

    class Billing(private val data: BillingResult) : RetryResult() {
      override val value: BillingResult get() = data
      override fun responseCode(): Int = data.responseCode
    }
  }

  override suspend fun consumePurchase(purchase: Purchase): ConsumeResult =
    retry("consuming ${purchase.products.joinToString(",")}") {
      RetryResult.Consume(
        BillingRequests.consumePurchase(
          client,
          ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        )
      )
    }

  override suspend fun queryPurchases(type: String): PurchasesResult =
    retry("querying purchases with $type") {
      RetryResult.Purchases(
        BillingRequests.queryPurchases(
          client,
          QueryPurchasesParams.newBuilder().setProductType(type).build()
        )
      )
    }

  /**
   * Queries the details of multiple products and suspends the coroutine until the result is returned.
   */
  override suspend fun queryProductDetails(skuType: String, ids: List<String>): ProductDetailsResult =
    retry("querying product details with skuType: $skuType and ids: $ids") {
      RetryResult.ProductDetails(
        BillingRequests.queryProductDetails(
          client,
          QueryProductDetailsParams.newBuilder().setProductList(
            ids.map {
              QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(skuType).build()
            }
          ).build()
        )
      )
    }

  /**
   * Runs [block] on the IO dispatcher and repeats it, for at most five rounds, while it answers with a transient error code.
   */

  @Suppress("MagicNumber")
  private suspend fun <T> retry(tag: String, block: suspend () -> RetryResult): T {
    // In the library these are ERROR, SERVICE_DISCONNECTED, SERVICE_UNAVAILABLE,
    // BILLING_UNAVAILABLE and NETWORK_ERROR, and any other non-zero code returns at once.
    val retryErrorCodes = setOf(6, -1, 2, 3, 12)
    var round = 0
    // Each attempt runs on the IO dispatcher, while the delays between attempts run on the
    // caller's context.
    var rep = withContext(Dispatchers.IO) { block() }
    while (true) {
      val code = rep.responseCode()
      LogUtils.info("$tag , round ${round + 1}, response: $code")
      // For a retryable failure on every attempt, the rounds go 0 to 4 with delays of 0, 200, 400
      // and 600 ms. That makes five attempts in total, and the fifth result is returned whatever
      // its code.
      if (code != 0 && round < 4 && code in retryErrorCodes) {
        delay(round * 200L)
        round++
        if (round < 5) {
          rep = withContext(Dispatchers.IO) { block() }
          continue
        }
      }
      // The cast to T is unchecked here. The caller's declared return type must match the
      // RetryResult subclass its block builds, or a ClassCastException surfaces at the caller.
      @Suppress("UNCHECKED_CAST")
      return rep.value as T
    }
  }

  override fun getConnectionState(): Int {
    // Returns the client's raw connection-state integer without mapping it.
    return client.connectionState
  }

  override fun endConnection() {
    // Closes the client's connection, and any later request needs startConnection again.
    client.endConnection()
  }

  //endregion
}
