package com.ixtefen.sdk.android.payment.storage.vo

import com.google.gson.annotations.SerializedName as c_2

/**
 * A class that stores a price, currency and region together with the key they were saved for.
 */
data class TransactionVO(
    @c_2("key")
    val key: String = "",

    @c_2("currency")
    val currency: String = "",

    @c_2("region")
    val region: String = "",

    @c_2("price_amount_micros")
    val priceAmountMicro: Long,
) {

    /**
     * Price -1 fails isValidFor, so this instance stands for "no usable cached value".
     */
    constructor() : this("", "", "", -1L)

    fun isValidFor(expectedKey: String): Boolean {
        return expectedKey == key && currency.isNotEmpty() && priceAmountMicro >= 0
    }

    companion object
}
