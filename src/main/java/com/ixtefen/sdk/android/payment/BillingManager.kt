/*
 * Wraps a billing connector so that each public call connects first and then runs one billing
 * query or action, turning billing results into ShareResult values. Every public method goes
 * through executeBillingAction, which gets a BillingService from the connector's connect call and
 * hands it to the action. A connection failure is returned without running the action. The
 * connector is built lazily with the constructor's listener, so purchase updates reach that
 * listener rather than these methods. queryAllPurchases and queryPurchases build on
 * queryPurchasesByType and queryProductDetails, and each of those makes its own connect call.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import app.billing.BillingService
import app.billing.PurchaseUpdateDispatcher
import app.billing.BillingResultKt.describeResult
import app.billing.BillingResultKt.isSuccessResponse
import app.billing.BillingResultKt.isSuccessResult
import com.android.billingclient.api.PurchasesUpdatedListener as BillingClientListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.payment.model.Product
import errors.ErrorFactory
import logging.LogUtils
import result.ShareResult

class BillingManager(
    listener: BillingClientListener,
) {

    /**
     * Holding the Lazy itself keeps the connector unbuilt until first use, and the delegate below
     * reads through it.
     */
    private val clientLazy = lazy { createClient(listener) }
    private val client: BillingConnector by clientLazy

    /**
     * Because client is created lazily, calling this before any other method builds the connector
     * only to end it.
     */
    fun endConnection() = client.endConnection()

    suspend fun acknowledgePurchase(purchase: Purchase): ShareResult<Unit> =
        executeBillingAction("ack") {
            // Any non-success acknowledge result collapses to the same PURCHASE_UPDATE_FAILED
            // error, so the response code is not passed on.
            if (isSuccessResult(it.acknowledgePurchase(purchase))) {
                ShareResult.success()
            } else {
                ShareResult.Failure(PaymentError.PURCHASE_UPDATE_FAILED)
            }
        }

    suspend fun consumePurchase(purchase: Purchase): ShareResult<Unit> =
        executeBillingAction("consume") {
            // The consume call returns a wrapper, and only its billingResult decides the outcome;
            // failure uses the same error as acknowledgement.
            if (isSuccessResult(it.consumePurchase(purchase).billingResult)) {
                ShareResult.success()
            } else {
                ShareResult.Failure(PaymentError.PURCHASE_UPDATE_FAILED)
            }
        }

    suspend fun getCountryCode(): ShareResult<String> {
        return executeBillingAction {
            val (result, config) = it.getBillingConfig()
            // Checks the raw response code against OK rather than using isSuccessResult, and also
            // requires a config object.
            if (result.responseCode == BillingClient.BillingResponseCode.OK && config != null) {
                // An OK response with an empty country string is still reported as
                // COUNTRY_CODE_ERROR, so callers get Success only with a non-empty code.
                if (config.countryCode.isEmpty()) {
                    ShareResult.Failure(
                        ErrorFactory.create(
                            PaymentError.COUNTRY_CODE_ERROR,
                            "country code is empty"
                        )
                    )
                } else {
                    ShareResult.Success(config.countryCode)
                }
            } else {
                // The message comes from describeResult, so the billing response details are kept
                // in the error.
                ShareResult.Failure(ErrorFactory.create(PaymentError.COUNTRY_CODE_ERROR, describeResult(result)))
            }
        }
    }

    suspend fun launchBillingFlow(
        activity: Activity,
        accountId: String,
        sku: Product,
        serverId: Long,
        roleId: Long,
        isOfferPersonalized: Boolean,
    ) = executeBillingAction("launchBillingFlow") {
        // The purchase outcome arrives through the constructor's listener; the returned
        // ShareResult reflects only the launch of the flow.
        it.launchPurchaseFlow(
            activity,
            accountId,
            sku,
            serverId,
            roleId,
            isOfferPersonalized
        )
    }

    // Subscription purchases are only queried when the feature is supported;
    // the filter flag applies to them alone.
    suspend fun queryAllPurchases(unacknowledgedOnly: Boolean = true) = executeBillingAction("queryAllPurchases") {
        // Any failure here, including an empty purchase list, is treated as no in-app purchases,
        // so once connected this method always returns Success.
        val inappPurchases = (queryPurchasesByType(BillingClient.ProductType.INAPP) as? ShareResult.Success)?.value
            ?: emptyList()
        val subPurchases = if (it.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
            // Runs its own executeBillingAction, so a second connect call happens inside the outer
            // one.
            val result = queryPurchasesByType(BillingClient.ProductType.SUBS)
            when (result) {
                is ShareResult.Success -> {
                    if (unacknowledgedOnly) {
                        // Keeps only the subscription purchases not yet acknowledged.
                        result.value.filter { !it.isAcknowledged }
                    } else {
                        result.value
                    }
                }
                else -> emptyList()
            }
        } else {
            emptyList()
        }
        // Both keys are always present; for example, with no subscription support the map holds
        // SUBS mapped to an empty list.
        ShareResult.Success(
            mapOf(
                BillingClient.ProductType.INAPP to inappPurchases,
                BillingClient.ProductType.SUBS to subPurchases
            )
        )
    }

    // Looks the products up as in-app items first and falls back to subscriptions on failure.
    suspend fun queryPurchases(skuList: List<String>): ShareResult<List<Product>> {
        val request = queryProductDetails(BillingClient.ProductType.INAPP, skuList)
        // Only Failure triggers the fallback. A Success whose list is empty, because every
        // Product.create returned null, is returned as is. A connection failure also leads to
        // trying SUBS.
        if (request !is ShareResult.Failure) {
            return request
        }
        return queryProductDetails(BillingClient.ProductType.SUBS, skuList)
    }

    suspend fun queryProductDetails(@BillingClient.ProductType type: String, skuList: List<String>) = executeBillingAction("queryProduct $type") {
        val result = it.queryProductDetails(type, skuList)
        if (isSuccessResult(result.billingResult)) {
            // Shadows the skuList parameter; from here on it names the returned product details.
            val skuList = result.productDetailsList
            if (skuList.isNullOrEmpty()) {
                ShareResult.Failure(ErrorFactory.create(PaymentError.QUERY_FAILED, "ProductDetailsList is Empty"))
            } else {
                val listOfProduct = mutableListOf<Product>()
                for (product in skuList) {
                    // Details that Product.create turns into null are dropped silently, so three
                    // details with one null yield a list of two.
                    Product.create(product)?.let {
                        listOfProduct.add(it)
                    }
                }
                ShareResult.Success(listOfProduct)
            }
        } else {
            ShareResult.Failure(ErrorFactory.create(PaymentError.QUERY_FAILED, "Query productDetails failed"))
        }
    }

    suspend fun queryPurchasesByType(@BillingClient.ProductType type: String) = executeBillingAction("queryPurchasesByType $type") {
        val result = it.queryPurchases(type)
        LogUtils.debug("QueryPurchaseResult:$result")
        if (isSuccessResponse(result)) {
            val purchasesList = result.purchasesList
            // An empty purchase list is reported as QUERY_FAILED rather than as Success with no
            // items; queryAllPurchases maps that back to an empty list.
            if (purchasesList.isNotEmpty()) {
                ShareResult.Success(purchasesList)
            } else {
                ShareResult.Failure(ErrorFactory.create(PaymentError.QUERY_FAILED, "PurchasesList is empty"))
            }
        } else {
            ShareResult.Failure(ErrorFactory.create(PaymentError.QUERY_FAILED, "Query Purchase Failed"))
        }
    }

    // Connects first; a failed connection is returned unchanged, otherwise the action's result is logged and returned.
    private suspend fun <T> executeBillingAction(
        actionName: String = "",
        action: suspend (BillingService) -> ShareResult<T>,
    ): ShareResult<T> {
        // Called on every action, including nested ones, so each action depends on this result.
        val connectResult = client.connect()
        return when (connectResult) {
            is ShareResult.Success -> {
                // The action receives the connected service, and its result is logged with
                // actionName, which is empty for getCountryCode.
                val result = action(connectResult.value)
                LogUtils.debug("performing billing service action $actionName, with result $result")
                result
            }
            is ShareResult.Failure -> ShareResult.Failure<Nothing>(connectResult.error)
        }
    }

    private fun createClient(listener: BillingClientListener): BillingConnector {
        return BillingConnector.create(listener)
    }

    companion object Factory {
        /**
         * Passes the dispatcher on as the constructor's listener.
         */
        fun create(onPurchaseUpdate: PurchaseUpdateDispatcher) =
            BillingManager(
                onPurchaseUpdate
            )
    }
}
