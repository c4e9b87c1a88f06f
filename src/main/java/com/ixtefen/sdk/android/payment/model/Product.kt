/*
 * Wraps billing ProductDetails as either a one-time or a subscription product. The create factory
 * picks the subtype from the productType string. The price getters dispatch on that subtype, and
 * subscriptions take their price from standardOffer.
 */
package com.ixtefen.sdk.android.payment.model

import com.android.billingclient.api.ProductDetails

sealed class Product(productDetails: ProductDetails) {
    val productDetails = productDetails

    val productId: String = productDetails.productId
    val title: String = productDetails.title
    val name: String = productDetails.name
    val description: String = productDetails.description

    /**
     * The amount is in micros, so 990000 means 0.99 of the currency.
     */
    val priceAmountInMicros: Long
        get() = when (this) {
            is OneTimeProduct -> priceAmountMicros
            is SubscriptionProduct -> standardOffer.priceAmountMicros
        }

    val priceCurrencyCode: String
        get() = when (this) {
            is OneTimeProduct -> currencyCode
            is SubscriptionProduct -> standardOffer.currencyCode
        }

    companion object {
        /**
         * Returns null for any type other than "subs" or "inapp", when the matching offer details
         * are absent, or when a subscription has no base plans.
         */
        fun create(productDetails: ProductDetails): Product? = when (productDetails.productType) {
            "subs" -> {
                productDetails.subscriptionOfferDetails?.let { offers -> SubscriptionProduct(productDetails, offers) }?.takeIf { sub -> sub.basePlans.isNotEmpty() }
            }

            "inapp" -> {
                productDetails.oneTimePurchaseOfferDetails?.let { OneTimeProduct(productDetails, it) }
            }

            else -> null
        }
    }
}
