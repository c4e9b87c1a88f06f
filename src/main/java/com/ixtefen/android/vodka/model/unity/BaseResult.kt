/*
 * Mutable result whose defaults mean success; setErrorCode overwrites both fields from one
 * ErrorCode.
 */
package com.ixtefen.android.vodka.model.unity

import com.ixtefen.android.vodka.model.ErrorCode

/**
 * Result handed to the channel callbacks: code 0 with an empty message is success.
 */
open class BaseResult(
    var resultCode: Int = ErrorCode.SUCCESS.code,
    var message: String = "",
) {
    /**
     * The message becomes the constant's name, so even ErrorCode.SUCCESS leaves message "SUCCESS"
     * rather than the empty default.
     */
    fun setErrorCode(errorCode: ErrorCode) {
        resultCode = errorCode.code
        message = errorCode.name
    }
}
