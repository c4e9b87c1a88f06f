/*
 * Pricing reply that also lists events. toPricingEvents wraps each parsed Event into a
 * PricingEvent, while channel and denomination mapping is inherited from PricingResponse.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.payment.model.PricingEvent
import com.google.gson.annotations.SerializedName

class EventPricingResponse : PricingResponse() {
    @SerializedName("result")
    private val code: Int = -1000

    @SerializedName("events")
    private val events: List<Event> = emptyList()

    class Event {
        @SerializedName("id")
        val id: Int = -1

        @SerializedName("type")
        val type: String = ""

        @SerializedName("start_time")
        var startTime: Long = 0

        @SerializedName("end_time")
        var endTime: Long = 0

        @SerializedName("status")
        var status: Int = 0

        @SerializedName("available_times")
        var availableTimes: Int = 0

        @SerializedName("total_times")
        var totalTimes: Int = 0

        // Raw item ids as sent; an empty array when the field is absent.
        @SerializedName("items")
        val items: IntArray = intArrayOf()
    }

    /**
     * Keeps event order; an absent events field gives an empty list.
     */
    fun toPricingEvents(): List<PricingEvent> {
        return events.map { PricingEvent(it) }
    }
}
