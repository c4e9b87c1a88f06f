/*
 * Maps a DataResponse code to an error reason, returning null for code 0.
 */
@file:JvmName("HandleErrorResponseKt")

package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.model.DataResponse
import errors.ErrorCodes
import errors.ErrorReason
import login.remote.LoginErrorReasons

internal val DataResponse<*>.error: ErrorReason?
    get() {
        // Codes not listed fall back to CODE_1001. Codes 1004 and 1005 share one reason, so a code
        // of 1005 gives CODE_1004.
        return when (code) {
            -1000 -> ErrorCodes.CODE_MINUS_1000
            0 -> null
            1001 -> LoginErrorReasons.CODE_1001
            1002 -> LoginErrorReasons.CODE_1002
            1004, 1005 -> LoginErrorReasons.CODE_1004
            1006 -> LoginErrorReasons.CODE_1006
            1003 -> LoginErrorReasons.CODE_1003
            else -> LoginErrorReasons.CODE_1001
        }
    }
