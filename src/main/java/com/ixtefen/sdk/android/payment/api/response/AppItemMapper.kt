/*
 * Converts pricing app-item payloads into AppItem models, copying id, name, description and icon
 * one to one in list order.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.payment.model.AppItem

internal fun List<PricingResponse.PaymentAppItem>.toAppItems() = map {
    AppItem(
        it.id,
        AppItem.Info(
            it.info.name,
            it.info.desc,
            it.info.icon
        )
    )
}
