/*
 * Carries the parameters of one purchase request, assembled through the nested Builder and passed
 * between Android components as a Parcelable. The Builder holds mutable fields with defaults, and
 * build() normalises the region. newBuilder() turns an existing instance back into a Builder, so
 * callers can change fields or overlay them from PaymentInfoRequestParams. writeToParcel and
 * CREATOR.createFromParcel must use the same field order and encoding, so a field added to one has
 * to go into the other at the same position.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Parcel
import android.os.Parcelable
import regions.RegionFormatter
import java.util.Locale
import config.LocaleProvider

class PurchaseRequestParams private constructor(
    override val serverId: Long,
    override val roleId: Long,
    override val locale: Locale,
    override val isOfferPersonalized: Boolean,
    override val itemId: String,
    override val eventId: String,
    override val region: String,
    override val eventTxnId: String,
    override val topupLimit: Int?,
    override val gameData: String?,
) : PurchaseRequestParamsSpec, Parcelable {

    companion object CREATOR : Parcelable.Creator<PurchaseRequestParams> {
        /**
         * Reads fields in exactly the order writeToParcel writes them; the non-null strings use
         * !!, so a parcel that holds null for any of them throws here.
         */
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            PurchaseRequestParams(
                serverId = readLong(),
                roleId = readLong(),
                locale = readSerializable() as Locale,
                isOfferPersonalized = readInt() != 0,
                itemId = readString()!!,
                eventId = readString()!!,
                region = readString()!!,
                eventTxnId = readString()!!,
                topupLimit = if (readInt() == 0) null else readInt(),
                gameData = readString()
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<PurchaseRequestParams>(size)
    }

    class Builder(itemId: String, eventId: String) {

        constructor(itemId: String) : this(itemId, "")

        constructor(denomination: Denomination) : this(denomination.itemId, denomination.eventId)

        /**
         * Property initializers run before this body, so the copied values replace the defaults,
         * including the locale already fetched from LocaleProvider.
         */
        constructor(params: PurchaseRequestParams) : this(params.itemId, params.eventId) {
            serverId = params.serverId
            roleId = params.roleId
            locale = params.locale
            isOfferPersonalized = params.isOfferPersonalized
            eventTxnId = params.eventTxnId
            region = params.region
            topupLimit = params.topupLimit
            gameData = params.gameData
        }

        var serverId: Long = 0
        var roleId: Long = 0
        /**
         * Evaluated once, when the Builder is constructed, not when build() runs.
         */
        var locale: Locale = LocaleProvider.getLocale()
        var isOfferPersonalized = false
        var eventTxnId: String = ""
            internal set
        var itemId = itemId
        var eventId = eventId
        var region: String = ""

        var topupLimit: Int? = null
        var gameData: String? = null

        fun build() = with(this) {
            PurchaseRequestParams(
                serverId = serverId,
                roleId = roleId,
                locale = locale,
                isOfferPersonalized = isOfferPersonalized,
                itemId = itemId,
                eventId = eventId,
                region = RegionFormatter.format(region).uppercase(),
                eventTxnId = eventTxnId,
                topupLimit = topupLimit,
                gameData = gameData
            )
        }
    }

    fun newBuilder() = PurchaseRequestParams.Builder(this)

    /**
     * Starts from a copy of this instance and overwrites only the listed fields from params;
     * itemId, eventId, eventTxnId and gameData keep the values from this.
     */
    fun newBuilder(params: PaymentInfoRequestParams) = newBuilder().apply {
        params.let { p ->
            serverId = p.serverId
            roleId = p.roleId
            locale = p.locale
            isOfferPersonalized = p.isOfferPersonalized
            topupLimit = p.topupLimit
            region = p.region
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(serverId)
        writeLong(roleId)
        writeSerializable(locale)
        writeInt(if (isOfferPersonalized) 1 else 0)
        writeString(itemId)
        writeString(eventId)
        writeString(region)
        writeString(eventTxnId)
        // Presence flag (1) followed by the value, or a single 0 when absent
        writeInt(topupLimit.let { if (it == null) 0 else it.also { _ -> writeInt(1) } })
        writeString(gameData)
    }
}
