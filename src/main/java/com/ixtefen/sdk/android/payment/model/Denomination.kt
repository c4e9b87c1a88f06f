/*
 * A Parcelable model of a purchasable item: its points, price text, promo data and an optional
 * subscription. Subscription can be built from a pricing response's channel sub plus optional
 * subscription info, and it flattens into the same parcel as its parent. Denomination writes its
 * fields in a fixed order, with a 0/1 flag before the nested subscription, and CREATOR reads them
 * back in that order, so both sides must change together. copy replaces only the name, price,
 * price code, event id and micro price, and it marks the result localized once a price is
 * supplied.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.payment.api.response.PricingResponse

class Denomination(
    val name: String,
    val itemId: String,
    val appPoints: Int,
    val iconUrl: String,
    val price: String,
    val isPromo: Boolean,
    val promoPoints: Int,
    val oneTimePromoPoints: Int,
    val rebateCardId: Long,
    val appItemId: Long,
    val pointName: String,
    val subscription: Subscription? = null,
    val priceCode: String = "",
    val eventId: String = "",
    /** the unit number is [MICRO_PRICE_UNIT] */
    val microPrice: Long = MICRO_PRICE_DEFAULT_VALUE,
    val localized: Boolean = false,
) : Parcelable {

    data class Subscription(
        val period: Int,
        val status: Status,
        val lastPaymentTime: Long,
        val introPrice: String,
        val introCurrencyAmount: Double,
        val introCycle: Int,
        val onHoldSince: Long,
        val gracePeriodExpiryTime: Long,
    ) : Parcelable {
        /**
         * When info is null, status becomes NONE and the last payment, on-hold and grace-period
         * times become 0. Period and intro price values always come from sub.
         */
        constructor(sub: PricingResponse.Channel.Sub, info: PricingResponse.SubscriptionInfo?) : this(
            period = sub.period,
            status = Status.of(info?.status),
            lastPaymentTime = info?.lastPaymentTime ?: 0,
            introPrice = sub.introPrice,
            introCurrencyAmount = sub.introCurrencyAmount,
            introCycle = sub.introCycle,
            onHoldSince = info?.onHoldSince ?: 0,
            gracePeriodExpiryTime = info?.gracePeriodExpire ?: 0,
        )

        enum class Status(val value: Int) {
            NONE(-1),
            ACTIVE(0),
            EXPIRED(1),
            CANCELLED(2),
            REVOKED(3),
            TRANSFERRED(4),
            SCHEDULED(5),
            ;

            companion object {
                /**
                 * Scans the constants in order. A null or unmatched number, such as 7, returns
                 * NONE instead of throwing.
                 */
                fun of(integer: Int?): Status {
                    Status.values().forEach {
                        if (integer != null && it.value == integer) return it
                    }
                    return NONE
                }
            }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(period)
            // Status is written by its enum name, not by its value, so createFromParcel restores
            // it with valueOf and the two sides must agree on constant names.
            parcel.writeString(status.name)
            parcel.writeLong(lastPaymentTime)
            parcel.writeString(introPrice)
            parcel.writeDouble(introCurrencyAmount)
            parcel.writeInt(introCycle)
            parcel.writeLong(onHoldSince)
            parcel.writeLong(gracePeriodExpiryTime)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Subscription> {
                // Reads in exactly the order writeToParcel writes. Every string read is asserted
                // non-null because every string written comes from a non-null property.
                override fun createFromParcel(parcel: Parcel): Subscription = Subscription(
                    parcel.readInt(),
                    Status.valueOf(parcel.readString()!!),
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readDouble(),
                    parcel.readInt(),
                    parcel.readLong(),
                    parcel.readLong(),
                )

                override fun newArray(size: Int): Array<Subscription?> = arrayOfNulls(size)
            }
        }
    }

    val isSubscription: Boolean get() = subscription != null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(itemId)
        parcel.writeInt(appPoints)
        parcel.writeString(iconUrl)
        parcel.writeString(price)
        parcel.writeInt(if (isPromo) 1 else 0)
        parcel.writeInt(promoPoints)
        parcel.writeInt(oneTimePromoPoints)
        parcel.writeLong(rebateCardId)
        parcel.writeLong(appItemId)
        parcel.writeString(pointName)

        // A 0/1 marker comes before the subscription so CREATOR knows whether its fields follow.
        // The subscription is written inline, with no type header.
        if (subscription == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            subscription.writeToParcel(parcel, flags)
        }
        parcel.writeString(priceCode)
        parcel.writeString(eventId)
        parcel.writeLong(microPrice)
        parcel.writeInt(if (localized) 1 else 0)
    }

    @JvmOverloads
    fun copy(
        name: String? = null,
        price: String? = null,
        priceCode: String? = null,
        eventId: String? = null,
        microPrice: Long? = null,
    ): Denomination =
        Denomination(
            name ?: this.name,
            itemId,
            appPoints,
            iconUrl,
            price ?: this.price,
            isPromo,
            promoPoints,
            oneTimePromoPoints,
            rebateCardId,
            appItemId,
            pointName,
            subscription,
            priceCode ?: this.priceCode,
            eventId ?: this.eventId,
            microPrice ?: this.microPrice,
            localized = (price != null) || (localized)
        )

    override fun describeContents(): Int = 0

    companion object {
        /**
         * The default microPrice when none is given.
         */
        const val MICRO_PRICE_DEFAULT_VALUE = -1L
        /**
         * One price unit equals 1,000,000 in microPrice, so a microPrice of 1,990,000 stands for
         * 1.99.
         */
        const val MICRO_PRICE_UNIT = 1000 * 1000

        @JvmField
        val CREATOR = object : Parcelable.Creator<Denomination> {
            // Mirrors writeToParcel field for field. The Int read before the subscription selects
            // null (0) or a Subscription read from the same parcel, and the remaining fields are
            // read after it.
            override fun createFromParcel(parcel: Parcel): Denomination {
                return Denomination(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null else Subscription.CREATOR.createFromParcel(parcel),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readInt() != 0,
                )
            }

            override fun newArray(size: Int): Array<Denomination?> {
                return arrayOfNulls(size)
            }
        }
    }
}
