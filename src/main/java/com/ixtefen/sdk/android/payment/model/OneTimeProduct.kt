/*
 * A one-time-purchase product whose price fields are copied from the offer details when it is
 * built.
 */
package com.ixtefen.sdk.android.payment.model

import com.android.billingclient.api.ProductDetails

class OneTimeProduct(
    productDetails: ProductDetails,
    oneTimePurchaseOfferDetails: ProductDetails.OneTimePurchaseOfferDetails
) : Product(productDetails) {

    /**
     * Price in micros, so 1,990,000 stands for 1.99 in currencyCode.
     */
    val priceAmountMicros: Long = oneTimePurchaseOfferDetails.priceAmountMicros

    val price: String = oneTimePurchaseOfferDetails.formattedPrice

    val currencyCode: String = oneTimePurchaseOfferDetails.priceCurrencyCode
}
