/*
 * Wraps a billing-library subscription base plan and keeps only its usable offers. The init block
 * walks the given offer details in order, and createOffer drops any with no pricing phases or an
 * empty offer token. Each remaining entry becomes an Offer, which copies its id, token and tags
 * plus the price fields of the phase returned by getMinPricingPhase.
 */
package com.ixtefen.sdk.android.payment.model

import com.android.billingclient.api.ProductDetails

class BasePlan(
    val id: String,
    subscriptionOfferDetailsList: List<ProductDetails.SubscriptionOfferDetails>,
    val productDetails: ProductDetails
) {
    /**
     * Keeps input order; empty when the input is empty or every offer was rejected.
     */
    val offers: List<Offer>

    init {
        val offers = mutableListOf<Offer>()
        for (subscriptionOfferDetails in subscriptionOfferDetailsList) {
            val offer = createOffer(subscriptionOfferDetails)
            if (offer != null) {
                offers.add(offer)
            }
        }
        this.offers = offers
    }

    private fun createOffer(offerDetails: ProductDetails.SubscriptionOfferDetails): Offer? {
        // Offer reads all its price fields from a pricing phase, so an offer without phases is
        // skipped rather than built.
        if (offerDetails.pricingPhases.pricingPhaseList.isEmpty()) {
            return null
        }
        val offerToken = offerDetails.offerToken
        if (offerToken.isEmpty()) {
            return null
        }
        return Offer(offerDetails)
    }

    class Offer(subscriptionOfferDetails: ProductDetails.SubscriptionOfferDetails) {
        val id: String? = subscriptionOfferDetails.offerId
        val token: String = subscriptionOfferDetails.offerToken
        val tags: List<String> = subscriptionOfferDetails.offerTags
        val price: String
        val priceAmountMicros: Long
        val currencyCode: String
        val cycleCount: Int
        val billingPeriod: String
        val recurrenceMode: Int

        /**
         * Must stay above the init block: Kotlin runs property initializers and init blocks in
         * textual order, so init reads this already set.
         */
        private val pricing: ProductDetails.PricingPhase =
            subscriptionOfferDetails.getMinPricingPhase()

        init {
            price = pricing.formattedPrice
            priceAmountMicros = pricing.priceAmountMicros
            currencyCode = pricing.priceCurrencyCode
            cycleCount = pricing.billingCycleCount
            billingPeriod = pricing.billingPeriod
            recurrenceMode = pricing.recurrenceMode
        }
    }
}
