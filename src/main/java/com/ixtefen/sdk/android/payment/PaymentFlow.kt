/*
 * Store-specific half of a payment mediator; results come back as ShareResult, and every operation
 * except updateRecordCount suspends.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.ScanResult
import result.ShareResult

/**
 * The store side of a mediator: purchase, inventory scan, price localisation and country code.
 */
interface PaymentFlow {
    /**
     * The Google implementation ends its Play connection when this reaches 0.
     */
    fun updateRecordCount(count: Int)

    suspend fun redeem(activity: Activity, token: AuthToken): ShareResult<ScanResult>

    suspend fun pay(
        activity: Activity,
        key: String,
        token: AuthToken,
        params: PurchaseRequestParams,
        callback: PaymentFacade.ResultCallback,
    ): ShareResult<Unit>

    suspend fun localizePrices(activity: Activity, channels: List<PaymentChannel>): ShareResult<List<PaymentChannel>>

    /**
     * The Google implementation returns the Play country code here.
     */
    suspend fun fetchChannels(): ShareResult<String>
}
