/*
 * Adds a numeric result code to an error reply; the code starts at -1000, so a missing result key
 * is not a success.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName

open class LegacyResultCodeResponse : HandleErrorResponse() {
    @SerializedName(value = "result")
    var code: Int = -1000

    fun isSuccessResponse(): Boolean {
        return code == 0
    }

    override fun toString(): String {
        return "code: $code, error: $error"
    }
}
