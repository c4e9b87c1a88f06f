/*
 * Holds the error reason, code 2000, used when sharing fails.
 */
package com.ixtefen.sdk.android.share.model

import errors.ErrorReason

internal object ShareError {

    @JvmField
    val SHARE_FAILED = ErrorReason(
        errorCode = 2000,
        errorMessage = "Share failed",
    )
}
