package com.ixtefen.sdk.android.payment.model

import com.android.billingclient.api.ProductDetails

/**
 * Find the pricing phase with the lowest price among all pricing phases in the offer,
 * whether it is recurring or non-recurring
 */
internal fun ProductDetails.SubscriptionOfferDetails.getMinPricingPhase(): ProductDetails.PricingPhase =
        pricingPhases.pricingPhaseList.minBy { phase -> phase.priceAmountMicros }
