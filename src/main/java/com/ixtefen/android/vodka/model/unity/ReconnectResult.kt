/*
 * Carries retryCount and maxRetryCount, both defaulting to zero.
 */
package com.ixtefen.android.vodka.model.unity

data class ReconnectResult(
    var retryCount: Int = 0,
    var maxRetryCount: Int = 0,
) : BaseResult()
