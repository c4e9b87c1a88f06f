package com.ixtefen.sdk.android.payment

import android.app.Activity
import app.activity.scopeOf
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import java.util.Locale
import result.ResultCallback as ShareCallback
import result.ShareResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import errors.ErrorCodes
import errors.ErrorFactory

/**
 * PaymentFacade is facade for payment service.
 */
object PaymentFacade {

    /**
     * Callback interface used to return results from payment operations.
     */
    fun interface ResultCallback {
        /**
         * Called when a payment operation completes.
         *
         * @param result Outcome of the payment operation.
         * @param params Additional contextual data associated with the transaction.
         */
        fun onResult(
            result: ShareResult<*>,
            params: PaymentExtraInfo,
        )
    }

    /**
     * Callback interface used to receive initialization results from payment services.
     */
    interface InitCallback : ResultCallback {
        /**
         * Called when initialize is completed.
         *
         * @param result Initialization result.
         */
        fun onInitResult(result: ShareResult<*>)
    }

    /**
     * Enables or disables the use of the test channel for payment processing.
     *
     * @param enable
     * `true` to enable the test channel, `false` to disable it.
     */
    @JvmStatic
    fun setTestChannel(enable: Boolean) {
        // The next lookup picks the mediator again, because a cached mediator is reused only while
        // it matches this flag.
        PaymentState.isTestChannel = enable
    }

    /**
     * Indicates whether the test payment channel is currently enabled.
     *
     * @return
     * `true` if the test channel is enabled, `false` otherwise.
     */
    @JvmStatic
    fun isTestChannel(): Boolean {
        return PaymentState.isTestChannel
    }

    /**
     * Initializes the payment flow before starting a purchase.
     *
     * The request is handed to the current payment mediator. If no mediator
     * is available, the error is delivered through [InitCallback.onInitResult].
     *
     * @param activity The current Activity from which the payment initialization is triggered.
     * @param params The configuration required to initiate the purchase.
     * @param callback Callback that receives the initialization result.
     */
    @JvmStatic
    fun initPurchase(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: InitCallback,
    ) {
        // Unlike the other entry points, a lookup failure here reaches onInitResult synchronously
        // on the caller's thread.
        when (val init = PaymentState.resolveMediator()) {
            is ShareResult.Success -> (init.data as AbstractPaymentService).initEvent(activity, params, callback)
            is ShareResult.Failure -> callback.onInitResult(init)
        }
    }

    /**
     * Starts a purchase for a specific item.
     *
     * This method delegates to the currently active payment mediator to handle
     * payment processing and delivers the outcome to the provided [callback].
     *
     * @param activity The current Activity from which the payment flow is initiated.
     * @param params Payment request parameters.
     * @param callback Callback that receives the result of the purchase operation.
     */
    @JvmStatic
    fun purchase(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: ResultCallback,
    ) {
        // A null mediator means the failure has already been scheduled on callback, so nothing
        // else runs.
        val mediator = resolveMediator(activity, callback) ?: return
        mediator.purchase(activity, params, callback)
    }

    /**
     * Sends the request to showPaymentUnavailable, with virtualCurrencyName passed as the reward.
     */
    @JvmStatic
    fun purchaseVirtualCurrency(
        activity: Activity,
        virtualCurrencyName: String,
        params: PaymentInfoRequestParams,
        callback: ResultCallback,
    ) {
        val mediator = resolveMediator(activity, callback) ?: return
        mediator.showPaymentUnavailable(
            activity = activity,
            title = virtualCurrencyName,
            params = params,
            callback = callback,
        )
    }

    /**
     * Requests the payment channels from the current payment mediator.
     *
     * @param activity The current Activity from which the request is initiated.
     * @param params Payment configuration parameters.
     * @param callback Callback that receives the result.
     */
    @JvmStatic
    fun pay(activity: Activity, params: PaymentInfoRequestParams, callback: ShareCallback) {
        val mediator = resolveMediatorBase(activity, callback) ?: return
        mediator.getPaymentChannels(activity, params, callback)
    }

    /**
     * Asks the current payment mediator to load its channels.
     *
     * @param activity The current Activity.
     * @param callback Callback that receives the result.
     */
    @JvmStatic
    fun queryPurchases(activity: Activity, callback: ShareCallback) {
        val mediator = resolveMediatorBase(activity, callback) ?: return
        mediator.loadChannels(activity, callback)
    }

    /**
     * Forwards to getRebateOptions, with locale passed as gameCode and itemIds as pkgIds.
     */
    @JvmStatic
    fun queryItems(
        activity: Activity,
        gameId: Long,
        currencyId: Long,
        locale: Locale,
        itemIds: List<String>,
        callback: ShareCallback,
    ) {
        val mediator = resolveMediatorBase(activity, callback) ?: return
        mediator.getRebateOptions(
            activity = activity,
            serverId = gameId,
            roleId = currencyId,
            locale = locale,
            itemIds = itemIds,
            callback = callback,
        )
    }

    @JvmStatic
    fun queryRegionConfig(
        activity: Activity,
        region: String,
        fetchAll: Boolean,
        callback: ShareCallback,
    ) {
        val mediator = resolveMediatorBase(activity, callback) ?: return
        mediator.bindRegion(activity, region, fetchAll, callback)
    }

    @JvmStatic
    fun fetchPaymentInfo(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: ShareCallback,
    ) {
        val mediator = resolveMediatorBase(activity, callback) ?: return
        mediator.getPaymentInfo(activity, params, callback)
    }

    @JvmStatic
    fun applyRebateCard(
        activity: Activity,
        cardId: Long,
        gameId: Long,
        orderId: Long,
        callback: ShareCallback,
    ) {
        // Zero and negative card ids are rejected before any mediator lookup.
        if (cardId <= 0) {
            val error = ErrorFactory.create(ErrorCodes.INVALID_PARAMETER, "rebateCardId must be greater than 0")
            activity.scopeOf().launch(Dispatchers.Main.immediate) {
                // Dispatchers.Main.immediate runs this inline when already on the main thread, and
                // otherwise posts it to the main thread.
                callback.onResult(
                    ShareResult.Failure<Nothing>(error),
                )
            }
            return
        }
        val mediator = resolveMediatorBase(activity, callback) ?: return
        mediator.redeemGift(
            activity = activity,
            giftId = cardId,
            serverId = gameId,
            roleId = orderId,
            callback = callback,
        )
    }

    /**
     * Uses redeemGift with a null cardId. The cardId argument of this method is sent as orderId.
     */
    @JvmStatic
    fun queryRebateCard(
        activity: Activity,
        gameId: Long,
        cardId: Long,
        callback: ShareCallback,
    ) {
        val mediator = resolveMediatorBase(activity, callback) ?: return
        mediator.redeemGift(
            activity = activity,
            giftId = null,
            serverId = gameId,
            roleId = cardId,
            callback = callback,
        )
    }

    @JvmStatic
    fun queryCoins(
        activity: Activity,
        gameId: Long,
        orderId: Long,
        callback: ShareCallback,
    ) {
        val mediator = resolveMediatorBase(activity, callback) ?: return
        mediator.redeemItem(activity, gameId, orderId, callback)
    }

    /**
     * Uses the same argument mapping as queryItems, but forwards to getDenominationInfo.
     */
    @JvmStatic
    fun queryRebates(
        activity: Activity,
        gameId: Long,
        currencyId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: ShareCallback,
    ) {
        val mediator = resolveMediatorBase(activity, callback) ?: return
        mediator.getDenominationInfo(
            activity = activity,
            serverId = gameId,
            roleId = currencyId,
            locale = locale,
            rebateIds = rebateIds,
            callback = callback,
        )
    }

    /**
     * Returns the mediator. Otherwise it schedules the failure on callback with
     * PaymentExtraInfo.default(), because no transaction data exists yet, and returns null.
     */
    private fun resolveMediator(
        activity: Activity,
        callback: ResultCallback,
    ): AbstractPaymentService? {
        // The cast holds because every PaymentService plugin that PaymentState loads is an
        // AbstractPaymentService.
        return when (val mediator = PaymentState.resolveMediator()) {
            is ShareResult.Success -> mediator.data as AbstractPaymentService
            is ShareResult.Failure -> {
                activity.scopeOf().launch(Dispatchers.Main.immediate) {
                    callback.onResult(
                        mediator,
                        PaymentExtraInfo.default(),
                    )
                }
                null
            }
        }
    }

    /**
     * Same as resolveMediator, for callbacks that take only the result.
     */
    private fun resolveMediatorBase(
        activity: Activity,
        callback: ShareCallback,
    ): AbstractPaymentService? {
        return when (val mediator = PaymentState.resolveMediator()) {
            is ShareResult.Success -> mediator.data as AbstractPaymentService
            is ShareResult.Failure -> {
                activity.scopeOf().launch(Dispatchers.Main.immediate) {
                    callback.onResult(mediator)
                }
                null
            }
        }
    }
}
