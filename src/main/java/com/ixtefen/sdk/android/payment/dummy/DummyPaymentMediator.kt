/*
 * Runs a test payment channel: purchases, pricing lookups, event setup and denomination queries
 * all go through a test channel. Most methods launch a coroutine on the activity's scope and get
 * an auth token from SessionProvider. They then chain ShareResult values so the first Failure
 * passes unchanged through each later stage, and report to the caller's callback. purchase may run
 * a region eligibility check before committing through TestChannelApi. initEvent fetches order
 * details and reports them, then starts purchase with the event transaction id on the same
 * callback.
 */
package com.ixtefen.sdk.android.payment.dummy

import android.app.Activity
import app.activity.scopeOf
import logging.LogUtils
import errors.ErrorCodes
import googlepay.PaymentRepository
import com.ixtefen.sdk.android.login.LoginManager2
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.PaymentFacade
import com.ixtefen.sdk.android.payment.AbstractPaymentService
import com.ixtefen.sdk.android.payment.GooglePaymentFlow
import com.ixtefen.sdk.android.payment.PaymentFlow
import com.ixtefen.sdk.android.payment.PaymentService
import googlepay.PaymentRepository2
import com.ixtefen.sdk.android.payment.PaymentState
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.InternalPaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.InternalPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.LocalizeResult
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.google.auto.service.AutoService
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import result.ResultCallback
import result.ShareResult
import session.SessionProvider
import errors.ErrorFactory

/**
 * AutoService registers this class as a PaymentService implementation in META-INF/services, so
 * ServiceLoader can find it.
 */
@AutoService(PaymentService::class)
class DummyPaymentMediator : AbstractPaymentService() {

    /**
     * Built lazily on first access, passing this service to GooglePaymentFlow.create.
     */
    override val paymentFlow: PaymentFlow by lazy { GooglePaymentFlow.create(this) }

    /**
     * A lazy anonymous PaymentRepository2 subclass, so paymentCache and rebateCache are read only
     * when apiService is first used, not during construction.
     */
    override val apiService: PaymentRepository2 by lazy { object : PaymentRepository2(paymentCache, rebateCache) {} }

    private val cache = mutableMapOf<Any, Any>()

    /**
     * Answers at once on the caller's thread with an empty ScanResult, without fetching a token or
     * calling any repository.
     */
    override fun redeemItem(activity: Activity, appId: Long, roleId: Long, callback: ResultCallback) {
        val result = ScanResult(emptyList(), emptyList())
        callback.onResult(ShareResult.Success(result))
    }

    /**
     * Reads the access token from LoginManager2 and passes it on; the key may be null, and
     * queryEligibility forwards it as is.
     */
    private suspend fun checkEligibility(
        requestParams: PurchaseRequestParams,
        activity: Activity,
        token: AuthToken,
    ): ShareResult<AuthToken> {
        val sessionKey = LoginManager2.getAccessToken()
        return queryEligibility(requestParams, activity, token, sessionKey)
    }

    private suspend fun queryEligibility(
        requestParams: PurchaseRequestParams,
        activity: Activity,
        token: AuthToken,
        sessionKey: String?,
    ): ShareResult<AuthToken> {
        // Sends the token, the session key, the dummy-channel form of the request, the item id and
        // the top-up limit, and gets back an eligibility verdict.
        val response = PaymentRepository().fetchTransactionInfo(
            token,
            sessionKey,
            InternalPurchaseRequestParams.forDummyChannel(requestParams),
            "",
            requestParams.itemId,
            requestParams.topupLimit
        )

        return when (response) {
            is ShareResult.Success -> {
                val result = response.data
                // When eligible, the same token is returned so purchase can go on to commit with
                // it. When not eligible, a failure is built with UNKNOWN_ERROR, and its message
                // carries the region and the server's reason.
                if (result.eligible) {
                    ShareResult.Success(token)
                } else {
                    val error = ErrorFactory.create(
                        ErrorCodes.UNKNOWN_ERROR,
                        "Payment not allowed in region: ${requestParams.region}" +
                                ", currency: " +
                                ", reason: ${result.reason}"
                    )
                    ShareResult.Failure(error)
                }
            }
            is ShareResult.Failure -> {
                // Repository failures keep their error unchanged.
                ShareResult.Failure(response.error)
            }
        }
    }

    override fun purchase(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: PaymentFacade.ResultCallback,
    ) {
        // Runs on the main dispatcher. A failure at any stage (token, eligibility, commit) is
        // copied forward unchanged, so the callback always gets exactly one result. For example, a
        // token failure becomes authResult, then commitResult, then chargeResult.
        activity.scopeOf().launch(Dispatchers.Main) {
            val authResult = when (val tokenResult = SessionProvider.getTokenResult()) {
                is ShareResult.Success -> {
                    val token = tokenResult.data
                    // An empty region skips the remote eligibility check, so for region "" the
                    // session token goes straight to TestChannelApi.commitTestPayment.
                    if (params.region.isEmpty()) {
                        LogUtils.debug("region param is empty, skipping eligibility check")
                        ShareResult.Success(token)
                    } else {
                        checkEligibility(params, activity, token)
                    }
                }
                is ShareResult.Failure -> ShareResult.Failure<Nothing>(tokenResult.error)
            }

            val commitResult = when (authResult) {
                is ShareResult.Success -> TestChannelApi.commitTestPayment(authResult.data, params)
                is ShareResult.Failure -> ShareResult.Failure<Nothing>(authResult.error)
            }

            // Only a successful commit is wrapped in a TransactionInfo; failures keep their
            // original error.
            val chargeResult = when (commitResult) {
                is ShareResult.Success -> ShareResult.Success(TransactionInfo(1, commitResult.data))
                is ShareResult.Failure -> ShareResult.Failure<Nothing>(commitResult.error)
            }

            // The same extra info is sent with both success and failure results.
            val extraInfo = PaymentExtraInfo(null, 5)
            callback.onResult(chargeResult, extraInfo)
        }
    }

    override fun showPaymentUnavailable(
        activity: Activity,
        title: String,
        params: PaymentInfoRequestParams,
        callback: PaymentFacade.ResultCallback,
    ) {
        // Launched without an explicit dispatcher. The return value of getLazyMediator is not
        // used, and the callback always receives a PAYMENT_UNAVAILABLE failure.
        activity.scopeOf().launch {
            PaymentState.getLazyMediator()

            // the dummy channel has no payment UI module to show
            val result = ShareResult.Failure<Nothing>(ErrorFactory.create(PaymentError.PAYMENT_UNAVAILABLE, "Payment UI module is not found"))
            callback.onResult(result, PaymentExtraInfo.default())
        }
    }

    override fun getPaymentInfo(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: ResultCallback,
    ) {
        // Token failure or pricing failure is passed through unchanged; only a successful pricing
        // response is filtered.
        activity.scopeOf().launch(Dispatchers.Main) {
            val priceResult = when (val tokenResult = SessionProvider.getTokenResult()) {
                is ShareResult.Success -> {
                    val token = tokenResult.data
                    PaymentRepository().fetchPricing(token, InternalPaymentInfoRequestParams.forDummyChannel(params))
                }
                is ShareResult.Failure -> ShareResult.Failure<Nothing>(tokenResult.error)
            }

            val result = when (priceResult) {
                is ShareResult.Success -> {
                    // exclude empty price channel.
                    val channels = priceResult.data.filter {
                        // Channels with no items are dropped. For example, if three channels come
                        // back and two have no items, one channel is reported. If all three are
                        // empty, the result is CHANNEL_EMPTY.
                        it.items.isNotEmpty()
                    }
                    if (channels.isEmpty()) {
                        ShareResult.Failure(PaymentError.CHANNEL_EMPTY)
                    } else {
                        ShareResult.Success(PaymentChannelInfo(params, channels, LocalizeResult.NOT_SPECIFIED))
                    }
                }
                is ShareResult.Failure -> ShareResult.Failure<Nothing>(priceResult.error)
            }
            callback.onResult(result)
        }
    }

    override fun initEvent(activity: Activity, params: PurchaseRequestParams, callback: PaymentFacade.InitCallback) {
        // Main.immediate starts the coroutine without a redispatch when the caller is already on
        // the main thread. The fetch itself runs inside withContext(Dispatchers.Main).
        activity.scopeOf().launch(Dispatchers.Main.immediate) {
            val result = when (val tokenResult = SessionProvider.getTokenResult()) {
                is ShareResult.Success -> {
                    val token = tokenResult.data
                    withContext(Dispatchers.Main) {
                        PaymentRepository().fetchOrderDetails(
                            token,
                            InternalPurchaseRequestParams.forDummyChannel(params)
                        )
                    }
                }
                is ShareResult.Failure -> ShareResult.Failure<Nothing>(tokenResult.error)
            }

            // On failure, only onInitResult is called and the coroutine returns, so purchase is
            // never started.
            if (result is ShareResult.Failure) {
                callback.onInitResult(result)
                return@launch
            }

            // This cast cannot fail, because the Failure branch has already returned; it lets
            // result.data be read.
            result as ShareResult.Success
            val response = result.data

            val eventInfo = EventInitResult(response)
            callback.onInitResult(ShareResult.Success(eventInfo))

            // Copies the request through its builder and adds the server's event transaction id.
            // purchase then receives the same callback object, so it gets onInitResult first and
            // then the purchase outcome through onResult.
            val builder = params.newBuilder()
            builder.eventTxnId = response.eventTransactionId
            purchase(activity, builder.build(), callback)
        }
    }

    override fun getDenominationInfo(
        activity: Activity,
        appId: Long,
        pid: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: ResultCallback
    ) {
        // If getting the token fails, the repository is not called, and the token error is
        // delivered to the callback.
        activity.scopeOf().launch(Dispatchers.Main) {
            val result = when (val tokenResult = SessionProvider.getTokenResult()) {
                is ShareResult.Success -> {
                    val token = tokenResult.data
                    PaymentRepository().fetchRebateOptions(token, appId, pid, locale, rebateIds)
                }
                is ShareResult.Failure -> ShareResult.Failure<Nothing>(tokenResult.error)
            }

            // The callback is invoked inside withContext(Dispatchers.Main), so it runs on the main
            // dispatcher.
            withContext(Dispatchers.Main) {
                callback.onResult(result)
            }
        }
    }
}
