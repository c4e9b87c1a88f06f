/*
 * A three-state localization outcome; create maps a boolean to SUCCEED or FAILED and never returns
 * NOT_SPECIFIED.
 */
package com.ixtefen.sdk.android.payment.model

enum class LocalizeResult {
    NOT_SPECIFIED, SUCCEED, FAILED;

    companion object {
        fun create(succeed: Boolean): LocalizeResult {
            return if (succeed) SUCCEED else FAILED
        }
    }
}
