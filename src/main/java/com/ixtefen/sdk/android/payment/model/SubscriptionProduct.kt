/*
 * Wraps a subscription product with its offer details grouped by base plan id into BasePlan
 * objects.
 */
package com.ixtefen.sdk.android.payment.model

import com.android.billingclient.api.ProductDetails

class SubscriptionProduct(productDetails: ProductDetails, subscriptionDetails: List<ProductDetails.SubscriptionOfferDetails>) : Product(productDetails) {

    val basePlans = subscriptionDetails.groupBy(ProductDetails.SubscriptionOfferDetails::getBasePlanId).mapNotNull { (base, offers) ->
        val plan = BasePlan(base, offers, productDetails)
        // Drops base plans whose BasePlan ends up with no offers.
        if (plan.offers.isNotEmpty()) plan else null
    }

    /**
     * Computed on first access as the first offer, across all plans, whose id is null; first
     * throws NoSuchElementException if there is none.
     */
    val standardOffer: BasePlan.Offer by lazy { basePlans.flatMap { it.offers }.first { it.id == null } }

}
