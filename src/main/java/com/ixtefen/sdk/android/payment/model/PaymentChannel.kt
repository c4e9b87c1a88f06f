/*
 * Holds one payment channel's display info and its denominations; the secondary constructor
 * flattens a pricing response channel's info fields onto this object.
 */
package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.PricingResponse

class PaymentChannel(
    val channelId: String,
    val name: String,
    val iconUrl: String,
    val description: String,
    val flag: Int,
    val items: List<Denomination>,
) {

    constructor(channel: PricingResponse.Channel, denominations: List<Denomination>) : this(
        channel.id,
        channel.info.name,
        channel.info.icon,
        channel.info.description,
        channel.info.flag,
        denominations,
    )

    /**
     * Returns a new channel with the same info and the given denominations, leaving this one
     * unchanged; only items can be replaced.
     */
    fun copy(denominations: List<Denomination>): PaymentChannel {
        return PaymentChannel(channelId, name, iconUrl, description, flag, denominations)
    }
}
