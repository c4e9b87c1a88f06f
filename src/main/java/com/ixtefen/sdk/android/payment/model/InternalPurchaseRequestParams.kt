package com.ixtefen.sdk.android.payment.model

import config.AppIdProvider

/**
 * All spec members delegate to params. The default channelId is read from AppIdProvider each time
 * an instance is built.
 */
internal class InternalPurchaseRequestParams(
    val params: PurchaseRequestParamsSpec,
    val channelId: String = AppIdProvider.getAppId().toString(),
) : PurchaseRequestParamsSpec by params {

    /**
     * Passes the fixed "999999" in place of the app id.
     */
    companion object {
        /**
         * Create [InternalPurchaseRequestParams] with [channelId] of the dummy channel id
         * for offer selected by dummy payment channel.
         */
        fun forDummyChannel(
            params: PurchaseRequestParamsSpec
        ): InternalPurchaseRequestParams = InternalPurchaseRequestParams(
            params,
            "999999"
        )
    }
}
