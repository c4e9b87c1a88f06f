/*
 * Reply to starting an event transaction, adding only the event transaction id.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

class EventInitResponse : PaymentBaseResponse() {
    @SerializedName("event_txn_id")
    val eventTransactionId: String = ""
}
