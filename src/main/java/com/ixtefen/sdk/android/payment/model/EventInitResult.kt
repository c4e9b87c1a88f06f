/*
 * Wraps an event init response, keeping only its event transaction id, read at construction.
 */
package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.EventInitResponse

class EventInitResult(response: EventInitResponse) {
    val eventTransactionId: String = response.eventTransactionId
}
