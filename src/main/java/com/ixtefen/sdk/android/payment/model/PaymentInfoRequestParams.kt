/*
 * Builds immutable, parcelable parameters for a payment info request. Callers set the mutable
 * Builder fields and then call build, which copies them into the private constructor. On the way,
 * build chooses the rebate id list, formats and uppercases the region, and derives two flags from
 * rebateId.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import regions.RegionFormatter
import config.LocaleProvider
import java.util.Locale

/**
 * Holds the parameters for fetching payment info
 */
@Parcelize
class PaymentInfoRequestParams private constructor(
        override val serverId: Long,
        override val roleId: Long,
        override val locale: Locale,
        override val localizeProductPrice: Boolean,
        override val itemIds: List<String>,
        override val appItemIds: List<String>,
        override val rebateIds: List<String>,
        override val region: String,
        override val isOfferPersonalized: Boolean,
        override val topupLimit: Int?,
        override val filterNonRebateOptions: Boolean,
        override val requireRebateCardsInfo: Boolean
) : Parcelable, PaymentInfoRequestParamsSpec {

    class Builder {
        var serverId: Long = 0
        var roleId: Long = 0
        /**
         * The default locale is read once, when the Builder is created, not when build runs.
         */
        var locale: Locale = LocaleProvider.getLocale()
        var localizeProductPrice = false
        var itemIds: List<String> = emptyList()
        var appItemIds: List<String> = emptyList()
        var rebateIds: List<String> = emptyList()
        var region: String = ""
        var isOfferPersonalized: Boolean = false
        var topupLimit: Int? = null

        /**
         * This field is a single-id shortcut: 0 means unset, -1 asks for rebate cards info, and
         * any other value is used only while rebateIds is empty.
         */
        var rebateId: Long = 0

        /**
         * For example, with rebateIds empty and rebateId 42, the result has rebateIds ["42"] and
         * both flags false. With rebateId 0 it has an empty list and filterNonRebateOptions true.
         * With rebateId -1 it has an empty list and requireRebateCardsInfo true. A non-empty
         * rebateIds list always wins, but rebateId -1 still sets requireRebateCardsInfo.
         */
        fun build(): PaymentInfoRequestParams {
            // A rebate id of -1 asks for rebate cards info instead of a single rebate
            val requestRebateIds = if (rebateIds.isEmpty() && rebateId != 0L && rebateId != -1L) {
                listOf(rebateId.toString())
            } else {
                rebateIds
            }
            return PaymentInfoRequestParams(
                    serverId = serverId,
                    roleId = roleId,
                    locale = locale,
                    localizeProductPrice = localizeProductPrice,
                    itemIds = itemIds,
                    appItemIds = appItemIds,
                    rebateIds = requestRebateIds,
                    region = RegionFormatter.format(region).uppercase(),
                    isOfferPersonalized = isOfferPersonalized,
                    topupLimit = topupLimit,
                    filterNonRebateOptions = requestRebateIds.isEmpty() && rebateId == 0L,
                    requireRebateCardsInfo = rebateId == -1L
            )
        }
    }

}
