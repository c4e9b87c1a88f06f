/*
 * Groups the request parameters, the channel list and the localization outcome into one value.
 */
package com.ixtefen.sdk.android.payment.model

data class PaymentChannelInfo(
    val requestParams: PaymentInfoRequestParams,
    val channels: List<PaymentChannel>,
    val localizeResult: LocalizeResult
)
