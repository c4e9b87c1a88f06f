/*
 * Converts a token reply into a ShareResult: a null or empty error yields a Success holding an
 * AuthToken copied from the reply's fields, and any other error yields a Failure.
 */
@file:JvmName("AuthTokenResponseKt")

package com.ixtefen.sdk.android.login.model

import errors.ErrorReason
import login.remote.ErrorMapper
import result.ShareResult

internal fun AuthTokenResponse.toAuthToken(
    loginPlatform: Int,
    errorFallback: ErrorReason
): ShareResult<AuthToken> =
    if (error.isNullOrEmpty()) {
        AuthToken(accessToken, platform).run {
            expiryTimeInSeconds = this@toAuthToken.expiryTimeInSeconds
            openId = this@toAuthToken.openId
            refreshToken = this@toAuthToken.refreshToken
            refreshExpiryTimeInSeconds = this@toAuthToken.refreshExpiryTimeInSeconds
            primaryPlatform = this@toAuthToken.primaryPlatform
            // The parameter, not a reply field, sets loginPlatform; the reply's platform only
            // seeds originalPlatform.
            this.loginPlatform = loginPlatform
            ShareResult.Success(this)
        }
    } else {
        // When ErrorMapper returns null for the message, errorFallback is used instead.
        val reason = ErrorMapper.fromMessage(error) ?: errorFallback
        ShareResult.Failure(reason)
    }
