/*
 * Validates a RecallToken by checking fields in a fixed order and returning the first failure as
 * an INVALID_PARAMETER ShareResult, or success when all pass.
 */
package com.ixtefen.sdk.android.login.pgs.model

import errors.ErrorCodes

import errors.ErrorFactory

import result.ShareResult

/**
 * Checks whether this RecallToken is valid.
 */
internal fun RecallToken.checkValidity(): ShareResult<Unit> {
    // Order decides the message: a token with both loginPlatform and platform at zero reports only
    // invalid loginPlatform.
    if (loginPlatform == 0) {
        return ShareResult.Failure(ErrorFactory.create(ErrorCodes.INVALID_PARAMETER, "invalid loginPlatform"))
    }
    if (primaryPlatform == 0) {
        return ShareResult.Failure(ErrorFactory.create(ErrorCodes.INVALID_PARAMETER, "invalid primaryPlatform"))
    }
    if (platform == 0) {
        return ShareResult.Failure(ErrorFactory.create(ErrorCodes.INVALID_PARAMETER, "invalid platform"))
    }
    if (accessToken.isEmpty()) {
        return ShareResult.Failure(ErrorFactory.create(ErrorCodes.INVALID_PARAMETER, "empty accessToken"))
    }
    return ShareResult.Companion.success()
}
