/*
 * Shared base for payment replies: isSuccess is true only when result equals 0.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.login.model.HandleErrorResponse
import com.google.gson.annotations.SerializedName

open class PaymentBaseResponse : HandleErrorResponse() {
    /**
     * Keeps -1000 when result is missing, so such a reply counts as failed.
     */
    @SerializedName("result")
    val code: Int = -1000

    fun isSuccess(): Boolean {
        return code == 0
    }
}
