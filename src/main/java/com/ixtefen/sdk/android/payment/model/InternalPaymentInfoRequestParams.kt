package com.ixtefen.sdk.android.payment.model

import config.AppIdProvider

/**
 * All spec members delegate to params. The default channelId is read from AppIdProvider each time
 * an instance is built.
 */
internal class InternalPaymentInfoRequestParams(
    val params: PaymentInfoRequestParamsSpec,
    val channelId: String = AppIdProvider.getAppId().toString(),
) : PaymentInfoRequestParamsSpec by params {

    /**
     * Passes the fixed "999999" in place of the app id.
     */
    companion object {
        /**
         * Create internal payment info request params with [channelId] of the dummy channel id
         * for offers selected by dummy payment channel.
         */
        fun forDummyChannel(
            paymentInfoParams: PaymentInfoRequestParamsSpec
        ): InternalPaymentInfoRequestParams = InternalPaymentInfoRequestParams(
            paymentInfoParams, "999999"
        )
    }
}
