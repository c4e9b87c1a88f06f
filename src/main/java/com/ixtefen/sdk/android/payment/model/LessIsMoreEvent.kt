/*
 * Turns an event from the events response into a model that compares by value. The secondary
 * constructor maps each response config to a Config, which keeps its extra info as JSON text. Two
 * events are equal only when every scalar field matches and their configs match in the same order.
 */
package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse

class LessIsMoreEvent private constructor(
    val id: Long,
    val type: String,
    val startTime: Long,
    val endTime: Long,
    val region: String,
    val config: List<Config>,
) {

    /**
     * The primary constructor is private, so every instance is built from a response event, with
     * configs kept in the response's order.
     */
    constructor(event: LessIsMoreEventsResponse.Event) : this(
        event.id,
        event.type,
        event.startTime,
        event.endTime,
        event.region,
        event.config.map { Config(it) }
    )

    /**
     * Config lists are compared element by element through Config.equals, so the same configs in a
     * different order make two events unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as LessIsMoreEvent
        if (id != other.id) return false
        if (type != other.type) return false
        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false
        if (region != other.region) return false
        return config == other.config
    }

    /**
     * Combines the same fields that equals reads, using the multiply-by-31 pattern, so equal
     * events get equal hashes; the config list hash also depends on order.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + region.hashCode()
        result = 31 * result + config.hashCode()
        return result
    }

    class Config private constructor(
        val itemId: Long,
        val rebateId: Long,
        val price: Double,
        val extraInfo: String
    ) {
        /**
         * extraInfo stores the response's extra info written as JSON, or "" when there is none.
         */
        constructor(config: LessIsMoreEventsResponse.Event.Config) : this(
            config.itemId,
            config.rebateId,
            config.price,
            config.extraInfo?.let { LessIsMoreEventsResponse.Event.ExtraInfo.toJson(it) }.orEmpty()
        )

        /**
         * Extra info is compared as stored JSON text, not parsed, so two configs match only when
         * their serialized strings are identical.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Config
            if (itemId != other.itemId) return false
            if (rebateId != other.rebateId) return false
            if (price != other.price) return false
            return extraInfo == other.extraInfo
        }

        override fun hashCode(): Int {
            var result = itemId.hashCode()
            result = 31 * result + rebateId.hashCode()
            result = 31 * result + price.hashCode()
            result = 31 * result + extraInfo.hashCode()
            return result
        }
    }
}
