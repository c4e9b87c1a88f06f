/*
 * Keeps payment data in one private SharedPreferences file under string keys: price, currency and
 * region per account and product, the event config and its version, product types, and per-item
 * game data records, all stored as JSON or plain strings. Reads parse with GsonProvider.gson and
 * fall back to an empty value when an entry is missing or unreadable. The event config and its
 * version are saved by separate calls. getEventConfig returns events only when the version inside
 * the cached config equals the one the caller passes, such as the value from
 * getEventConfigVersion.
 */
package com.ixtefen.sdk.android.payment.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse
import com.ixtefen.sdk.android.payment.storage.vo.TransactionVO
import core.AppContextHolder
import kotlin.concurrent.thread
import com.google.gson.annotations.SerializedName as c_2
import jsonutil.toJsonOrDefault
import json.GsonProvider

/**
 * A class that stores cache for Payment SDK.
 *
 * Main usages:
 * - Events config
 * - Price/region information
 * - Game data (transaction keys, order IDs)
 *
 * Internally-used.
 */
class PaymentCache {

    /**
     * Opened when the cache is constructed, so AppContextHolder.context must already be set by
     * then.
     */
    private val prefs: SharedPreferences = AppContextHolder.context.getSharedPreferences(
        buildPrefName(), Context.MODE_PRIVATE,
    )

    fun removeGameData(
        itemId: String,
    ) {
        prefs.edit {
            // Same key as saveGameData and getGameData, so the record and its order ID go
            // together.
            remove("$KEY_GAME_DATA$itemId")
        }
    }

    /**
     * Returns the stored entry only if it was saved for this accountId with a non-empty currency
     * and a non-negative price; otherwise returns a fresh TransactionVO() whose price is -1.
     */
    fun getCurrencyAndRegion(
        accountId: String,
        productId: String,
    ): TransactionVO {
        // The key is built account first: account a1 and product p9 give
        // KEY_CURRENCY_AND_REGION_a1_p9, matching saveCurrencyAndRegion.
        val jsonStr = prefs.getString(
            "$KEY_CURRENCY_AND_REGION" + "_" + accountId + "_" + productId,
            "{}",
        )

        val gson = GsonProvider.gson
        // A cached value that cannot be parsed counts as missing
        val vo = if (jsonStr.isNullOrEmpty()) {
            null
        } else {
            try {
                gson.fromJson(jsonStr, TransactionVO::class.java)
            } catch (e: Exception) {
                null
            }
        }
        return if (vo?.isValidFor(accountId) == true) {
            vo
        } else {
            TransactionVO()
        }
    }

    /**
     * Yields an empty list when nothing is cached, when the JSON fails to parse, or when the
     * cached version differs from version.
     */
    fun getEventConfig(version: String): List<LessIsMoreEventsResponse.Event> {
        val jsonStr = prefs.getString(KEY_EVENT_CONFIG, "{}")

        val gson = GsonProvider.gson
        val vo = if (jsonStr.isNullOrEmpty()) {
            null
        } else {
            try {
                gson.fromJson(jsonStr, LessIsMoreEventsResponse::class.java)
            } catch (e: Exception) {
                null
            }
        }

        return if (vo == null) {
            emptyList()
        } else if (vo.version != version) {
            emptyList()
        } else {
            vo.events
        }
    }

    /**
     * Empty string when no version has been saved yet.
     */
    fun getEventConfigVersion(): String {
        return prefs.getString(KEY_EVENT_CONFIG_VERSION, "")!!
    }

    /**
     * Null when no record exists for itemId or when it cannot be parsed.
     */
    fun getGameData(itemId: String): GameDataRecord? {
        return prefs.getString("$KEY_GAME_DATA$itemId", null)
            ?.let { str ->
                runCatching { GsonProvider.gson.fromJson(str, GameDataRecord::class.java) }.getOrNull()
            }
    }

    fun getProductType(productId: String): String {
        return prefs.getString("$KEY_PRODUCT_ID_AND_TYPE$productId", "")!!
    }

    /**
     * Parameters come product first, but the key is built account first, the same way
     * getCurrencyAndRegion reads it.
     */
    fun saveCurrencyAndRegion(
        productId: String,
        accountId: String,
        currency: String,
        region: String,
        priceAmountMicros: Long,
    ) {
        val vo = TransactionVO(
            key = accountId,
            currency = currency,
            region = region,
            priceAmountMicro = priceAmountMicros,
        )

        val jsonStr = toJsonOrDefault(GsonProvider.gson, vo, "")

        // When the JSON comes back empty, nothing is written, so any earlier entry for this key
        // stays.
        if (jsonStr.isNotEmpty()) {
            prefs.edit {
                putString("$KEY_CURRENCY_AND_REGION" + "_" + accountId + "_" + productId, jsonStr)
            }
        }
    }

    /**
     * Serializes and writes on a new thread, so a read right after this call may still see the
     * previous config.
     */
    fun cacheEventConfig(response: LessIsMoreEventsResponse) {
        thread {
            val str = GsonProvider.gson.toJson(response)
            prefs.edit {
                putString(KEY_EVENT_CONFIG, str)
            }
        }
    }

    fun saveGameData(
        itemId: String,
        data: String?,
        transactionKey: String,
    ) {
        // Null or empty data writes nothing and keeps any earlier record for the item.
        if (data.isNullOrEmpty()) return

        val recordStr = GameDataRecord(
            transactionKey = transactionKey,
            gameData = data,
        ).toJson2()

        // Persistent
        prefs.edit {
            putString("$KEY_GAME_DATA$itemId", recordStr)
        }
    }

    /**
     * The first type saved for a product is kept; getProductType gives an empty string until then.
     */
    fun saveProductType(
        productId: String,
        productType: String,
    ) {
        val key = "$KEY_PRODUCT_ID_AND_TYPE$productId"

        // Don't override
        if (!prefs.contains(key)) {
            prefs.edit {
                putString(key, productType)
            }
        }
    }

    fun saveEventConfigVersion(
        value: String,
    ) {
        prefs.edit {
            putString(KEY_EVENT_CONFIG_VERSION, value)
        }
    }

    /**
     * Does nothing when getGameData finds no readable record, so saveGameData must run first.
     */
    fun updateOrderId(
        itemId: String,
        orderId: String,
    ) {
        getGameData(itemId)?.also { record ->
            record.orderId = orderId

            val str = record.toJson2()

            prefs.edit {
                putString("$KEY_GAME_DATA$itemId", str)
            }
        }
    }

    companion object {

        private const val KEY_CURRENCY_AND_REGION = "KEY_CURRENCY_AND_REGION"
        private const val KEY_EVENT_CONFIG = "KEY_EVENT_CONFIG"
        private const val KEY_EVENT_CONFIG_VERSION = "KEY_EVENT_CONFIG_VERSION"
        private const val KEY_GAME_DATA = "KEY_GAME_DATA"
        /**
         * Unlike the other keys, the product ID is appended directly, as in PRODUCT_TYPE_p9.
         */
        private const val KEY_PRODUCT_ID_AND_TYPE = "PRODUCT_TYPE_"

        /**
         * Joins the prefix that AppContextHolder returns for this package string with a fixed
         * suffix.
         */
        private fun buildPrefName(): String =
            "${AppContextHolder.getPrefix("com.ixtefen.android.msdk")}.PayCachePreference"
    }

    /**
     * Serialized with the JSON names account, data and order_id; orderId stays null until
     * updateOrderId sets it.
     */
    data class GameDataRecord(
        @c_2("account")
        var transactionKey: String = "",

        @c_2("data")
        var gameData: String = "",

        @c_2("order_id")
        var orderId: String? = null,
    ) {

        fun toJson2(): String = GsonProvider.gson.toJson(this)
    }
}
