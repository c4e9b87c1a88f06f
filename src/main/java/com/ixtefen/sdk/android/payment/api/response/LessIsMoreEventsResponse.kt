/*
 * Response listing time-boxed events per region. Each event has per-item configs that link an item
 * id to a rebate id and price, plus optional diamond-tier data. Error handling comes from
 * HandleErrorResponse, and ExtraInfo can be turned back into JSON through its companion.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.login.model.HandleErrorResponse
import com.google.gson.annotations.SerializedName
import jsonutil.toJsonOrDefault
import json.GsonProvider

class LessIsMoreEventsResponse : HandleErrorResponse() {
    @SerializedName("version")
    val version: String = ""

    @SerializedName("events")
    val events: List<Event> = emptyList()

    class Event {
        @SerializedName("id")
        var id: Long = 0

        @SerializedName("type")
        val type: String = ""

        @SerializedName("region")
        val region: String = ""

        @SerializedName("start_time")
        var startTime: Long = 0

        @SerializedName("end_time")
        var endTime: Long = 0

        // One config per item the event covers; an absent field gives an empty list, not null.
        @SerializedName("configs")
        val config: List<Config> = emptyList()

        class Config {
            @SerializedName("item_id")
            var itemId: Long = 0

            @SerializedName("rebate_id")
            var rebateId: Long = 0

            @SerializedName("price")
            var price: Double = 0.0

            // Null when the payload omits extra_info; ExtraInfo.toJson takes a non-null value, so
            // callers must check first.
            @SerializedName("extra_info")
            var extraInfo: ExtraInfo? = null
        }

        class ExtraInfo {
            @SerializedName("diamond_num")
            var diamondNum: Int = 0

            @SerializedName("price_tier")
            var priceTier: Int = 0

            @SerializedName("tier_diamond_min")
            var tierDiamondMin: Int = 0

            companion object {
                // Serializes the info, falling back to an empty JSON object.
                fun toJson(info: ExtraInfo): String {
                    return toJsonOrDefault(GsonProvider.gson, info, "{}")
                }
            }
        }
    }
}
