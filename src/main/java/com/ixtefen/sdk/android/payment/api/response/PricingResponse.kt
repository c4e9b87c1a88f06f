/*
 * Parses the pricing payload and builds PaymentChannel lists for one app. toPaymentChannelList
 * keeps the channels whose id equals the given or provided app id. Each kept channel then turns
 * its SKUs into Denominations: SKUs blocked by their rebate card's purchase flag are dropped,
 * promos add bonus points, subscription status is looked up per channel and SKU, and rebate names
 * override SKU names. The nested classes mirror the JSON and are read by these mapping steps.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.payment.model.Denomination
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.google.gson.annotations.SerializedName
import config.AppIdProvider
import kotlin.math.ceil

open class PricingResponse {
    @SerializedName("app")
    private val app: App = App()

    /**
     * Each promo either targets specific channel/SKU pairs or applies to all items; see
     * calculatePromo.
     */
    @SerializedName("promos")
    private val promos: List<Promo> = emptyList()

    /**
     * Keyed by channel id, then by SKU id, as read in toDenominations and createSubscription.
     */
    @SerializedName("subscriptions")
    private val subscriptions: Map<String, Map<String, SubscriptionInfo>> = emptyMap()

    @SerializedName("channels")
    private val channels: List<Channel> = emptyList()

    /**
     * Indexed by rebate id for each channel, both to gate purchases and to rename SKUs.
     */
    @SerializedName("rebates")
    private val rebates: List<RebateOptionItem> = emptyList()

    @SerializedName("app_items")
    private val appItems: List<PaymentAppItem> = emptyList()

    /**
     * A null appId falls back to AppIdProvider inside matchesChannel. Channel order is kept, and
     * an empty result means no channel matched.
     */
    open fun toPaymentChannelList(appId: String? = null): List<PaymentChannel> {
        return channels.asSequence()
            .filter { it.matchesChannel(appId) }
            .map { it.toPaymentChannel() }
            .toList()
    }

    private fun Channel.matchesChannel(s: String?): Boolean {
        // Resolved per channel, so when s is null the provider is queried once for each channel.
        val appId = s ?: AppIdProvider.getAppId()
        return this.id == appId
    }

    private fun Channel.toPaymentChannel(): PaymentChannel {
        return PaymentChannel(this, toDenominations())
    }

    /**
     * Builds the rebate lookup once per channel, then filters and maps every SKU against it.
     * pointInfo is the shared app block, the same for all channels.
     */
    private fun Channel.toDenominations(): List<Denomination> {
        val pointInfo = app
        val map = subscriptions[id]
        // associateBy keeps the last rebate when an id appears twice.
        val licensedItems = rebates.associateBy { it.id }

        return items.asSequence()
            .filter { item -> licensedItems.isPurchasable(item) }
            .map { item -> this.createDenomination(map, licensedItems, pointInfo, item) }
            .toList()
    }

    /**
     * A SKU with no matching rebate stays purchasable, for example rebateCardId 0 when no rebate
     * has id 0. A matching rebate lets the SKU through only when user.validToPurchase is true.
     */
    private fun Map<Long, RebateOptionItem>.isPurchasable(sku: Channel.Sku): Boolean {
        return this[sku.rebateCardId]
            ?.user?.validToPurchase
            ?: true
    }

    private fun Channel.createDenomination(
        map: Map<String, SubscriptionInfo>?,
        licensedItems: Map<Long, RebateOptionItem>,
        pointInfo: App,
        sku: Channel.Sku
    ): Denomination {
        // Promo points are summed over all matching promos; the one-time part is a subset of that
        // total.
        val promo = calculatePromo(sku)
        val promoTotalAmount = promo.promoTotalAmount
        val oneTimePromoAmount = promo.oneTimePromoAmount
        val subscription = sku.createSubscription(map)
        // A listed rebate card's name replaces the SKU name even when that name is empty, since
        // only null falls back.
        val name = licensedItems[sku.rebateCardId]
            ?.info
            ?.name
            ?: sku.name

        // The promo flag is derived as total > 0. The currency amount is scaled by one million and
        // truncated toward zero, so 1.5 becomes 1500000.
        return Denomination(
            name,
            sku.id,
            sku.appPointAmount,
            pointInfo.pointIcon,
            sku.price,
            promoTotalAmount > 0,
            promoTotalAmount,
            oneTimePromoAmount,
            sku.rebateCardId,
            sku.appItemId,
            pointInfo.pointName,
            subscription,
            sku.currency,
            "",
            (sku.currencyAmount * 1000000).toLong()
        )
    }

    /**
     * Returns null for SKUs without a subscription block. Otherwise it wraps the block with the
     * matching SubscriptionInfo, which may be null when the channel or SKU has no status entry.
     */
    private fun Channel.Sku.createSubscription(map: Map<String, SubscriptionInfo>?): Denomination.Subscription? {
        val sub = this.subscription
        if (sub == null) {
            return null
        }

        // Inside this Sku extension, id is the SKU id, not the channel id.
        return map
            ?.get(id)
            .let {
                Denomination.Subscription(sub, it)
            }
    }

    /**
     * Walks every promo for one SKU. A promo that is both targeted and on all items counts once,
     * because the two checks are joined with or.
     */
    private fun Channel.calculatePromo(sku: Channel.Sku): PromoInfo {
        var promoTotalAmount = 0
        var oneTimePromoAmount = 0

        promos.forEach {
            if (it.isTargeted(channelId = id, itemId = sku.id) || it.isOnAllItems) {
                // The bonus is a percentage of the SKU's points, rounded up: 250 points with
                // appPointBonus 15 gives 37.5, so 38.
                val currentPromo = ceil(
                    sku.appPointAmount
                        .times(it.appPointBonus)
                        .div(PERCENT)
                ).toInt()

                promoTotalAmount += currentPromo

                // One-time promos count toward both totals.
                if (it.isOneTimePromo) {
                    oneTimePromoAmount += currentPromo
                }
            }
        }

        return PromoInfo(promoTotalAmount, oneTimePromoAmount)
    }

    class PaymentAppItem {
        @SerializedName("id")
        var id: Long = 0

        @SerializedName("info")
        var info: Info = Info()

        class Info(
            @SerializedName("name")
            val name: String = "",
            @SerializedName("description")
            val desc: String = "",
            @SerializedName("icon")
            val icon: String = ""
        )
    }

    /**
     * Rebate card with its display info and the user's ownership, purchase and redeem flags.
     * toModel copies these into the model type, passing the user fields in the order owned,
     * purchase, redeem, remaining days.
     */
    class RebateOptionItem {
        @SerializedName("id")
        var id: Long = 0

        @SerializedName("info")
        val info = Info()

        @SerializedName("user")
        val user = User()

        class Info {
            @SerializedName("name")
            val name = ""

            @SerializedName("description")
            val desc = ""

            @SerializedName("rebate_days")
            var rebateDays = 0

            @SerializedName("rebate_amount")
            var rebateAmount = 0
        }

        class User {
            @SerializedName("owned")
            var owned = false

            @SerializedName("remaining_days")
            var remainingDays = 0

            @SerializedName("valid_to_purchase")
            var validToPurchase = false

            @SerializedName("valid_to_redeem")
            var validToRedeem = false
        }

        fun toModel(): com.ixtefen.sdk.android.payment.model.RebateOptionItem =
            com.ixtefen.sdk.android.payment.model.RebateOptionItem(id,
                com.ixtefen.sdk.android.payment.model.RebateOptionItem.Info(info.name,
                    info.desc,
                    info.rebateDays,
                    info.rebateAmount
                ),
                com.ixtefen.sdk.android.payment.model.RebateOptionItem.User(user.owned,
                    user.validToPurchase,
                    user.validToRedeem,
                    user.remainingDays
                )
            )
    }

    class App {
        @SerializedName("point_icon")
        val pointIcon: String = ""

        @SerializedName("point_name")
        val pointName: String = ""
    }

    class Channel {
        @SerializedName("id")
        val id: String = ""

        @SerializedName("info")
        val info: Info = Info()

        @SerializedName("items")
        val items: List<Sku> = emptyList()

        class Info {
            @SerializedName("flag")
            var flag: Int = 0

            @SerializedName("channel_id")
            val channelId: String = ""

            @SerializedName("name")
            val name: String = ""

            @SerializedName("description")
            val description: String = ""

            @SerializedName("icon")
            val icon: String = ""

            @SerializedName("priority")
            var priority: Int = 0
        }

        class Sku {
            @SerializedName("id")
            val id: String = ""

            @SerializedName("name")
            val name: String = ""

            @SerializedName("app_point_amount")
            var appPointAmount: Int = 0

            @SerializedName("price")
            val price: String = ""

            @SerializedName("app_item_id")
            var appItemId: Long = 0

            /**
             * Links the SKU to a RebateOptionItem id, which is used both to gate purchase and to
             * pick the display name.
             */
            @SerializedName("rebate_card_id")
            var rebateCardId: Long = 0

            @SerializedName("currency")
            val currency: String = ""

            /**
             * Passed to Denomination as a long in millionths of the currency unit.
             */
            @SerializedName("currency_amount")
            var currencyAmount: Double = 0.0

            /**
             * Null for one-off purchases, in which case createSubscription returns null.
             */
            @SerializedName("subscription")
            var subscription: Sub? = null
        }

        class Sub {
            @SerializedName("period")
            var period: Int = 0

            @SerializedName("intro_price")
            val introPrice: String = ""

            @SerializedName("intro_cycle")
            var introCycle: Int = 0

            @SerializedName("intro_currency_amount")
            var introCurrencyAmount: Double = 0.0
        }
    }

    class SubscriptionInfo {
        @SerializedName("status")
        val status: Int = -1

        @SerializedName("last_payment_time")
        var lastPaymentTime: Long = 0

        @SerializedName("on_hold_since")
        var onHoldSince: Long = 0

        @SerializedName("grace_period_expire")
        var gracePeriodExpire: Long = 0
    }

    class Promo {
        @SerializedName("id")
        var id: Long = 0

        @SerializedName("is_on_all_items")
        var isOnAllItems: Boolean = false

        @SerializedName("app_point_bonus")
        var appPointBonus: Double = 0.0

        /**
         * Maps a channel id to the set of SKU ids the promo applies to.
         */
        @SerializedName("target_items")
        val targetItems: Map<String, Set<String>> = emptyMap()

        @SerializedName("is_one_time_promo")
        var isOneTimePromo = false

        /**
         * Returns false when the channel has no entry, so only is_on_all_items can still apply the
         * promo.
         */
        fun isTargeted(channelId: String, itemId: String): Boolean {
            return targetItems[channelId]
                ?.contains(itemId)
                ?: false
        }
    }

    private data class PromoInfo(
        val promoTotalAmount: Int,
        val oneTimePromoAmount: Int,
    )

    private companion object {
        /**
         * Divisor that turns appPointBonus from a percentage into a fraction.
         */
        const val PERCENT = 100f
    }
}
