package com.ixtefen.sdk.android.payment.model

/**
 * Holds information about pricing events.
 */
data class PricingEventInfo(
        /**
         * List of denominations.
         */
        val denomination: List<Denomination>,
        /**
         * List of pricing events.
         */
        val events: List<PricingEvent>,
        /**
         * indicate the localize result for [denomination], [events] i.e. if the prices in [denomination], [events] are localized.
         */
        val localizeResult: LocalizeResult = LocalizeResult.NOT_SPECIFIED
)
