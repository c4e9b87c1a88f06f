/*
 * Returns the inner params of a WrappedLoginParams, or otherwise the receiver itself.
 */
@file:JvmName("LoginParamsKt")

package com.ixtefen.sdk.android.login.model

internal fun LoginParams.unwrap(): LoginParams =
    when (this) {
        is WrappedLoginParams -> loginParams
        else -> this
    }
