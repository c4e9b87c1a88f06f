/*
 * Holds one pricing event built from an EventPricingResponse event. Equality and hashing are
 * written by hand because of the IntArray field: the generated versions would compare that array
 * by reference, so two events with equal item contents would not be equal.
 */
package com.ixtefen.sdk.android.payment.model

import java.util.Objects
import com.ixtefen.sdk.android.payment.api.response.EventPricingResponse

data class PricingEvent(
    val id: Int,
    val type: String,
    val startTime: Long,
    val endTime: Long,
    val availableTimes: Int,
    val totalTimes: Int,
    val status: Int,
    val items : IntArray
) {
    /**
     * Copies each response event field into the matching property, one to one.
     */
    constructor(event: EventPricingResponse.Event) : this(
            event.id,
            event.type,
            event.startTime,
            event.endTime,
            event.availableTimes,
            event.totalTimes,
            event.status,
            event.items
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact runtime class match, so a null or any other type returns false.
        if (other?.javaClass != javaClass) return false

        other as PricingEvent

        if (id != other.id) return false
        if (type != other.type) return false
        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false
        if (availableTimes != other.availableTimes) return false
        if (totalTimes != other.totalTimes) return false
        if (status != other.status) return false
        // Compares the arrays element by element instead of by identity.
        if (!items.contentEquals(other.items)) return false

        return true
    }

    override fun hashCode(): Int {
        // Objects.hash covers the scalar fields, and the array's content hash is then folded in
        // with the usual 31 multiplier. This keeps the hash consistent with the contentEquals
        // check in equals.
        var result = Objects.hash(id, type, startTime, endTime, availableTimes, totalTimes, status)
        result = 31 * result + items.contentHashCode()
        return result
    }
}
