/*
 * Wraps a remote payment data source with two caches; most calls pass straight through after
 * turning public request params into internal ones. Some methods add logic of their own. A payment
 * info response with no channels becomes a failure. The event config is reused from PaymentCache
 * while its version is unchanged, then filtered by time. A purchase status check runs only for
 * certain errors. Rebate redemption checks RedeemCache before the remote call and updates it
 * afterwards. Results come back as ShareResult values.
 */
package googlepay

import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse.Event
import com.ixtefen.sdk.android.payment.api.response.RedeemResponse
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.model.InternalPaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.InternalPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.storage.PaymentCache

import errors.ErrorCodes
import errors.ErrorReason

import result.ShareResult

import rebate.RedeemCache

import java.util.Locale
import java.util.concurrent.TimeUnit

abstract class PaymentRepository2(
    private val paymentCache: PaymentCache,
    private val cache: RedeemCache
) {

    /**
     * Created per repository instance rather than injected, so every call in this class goes
     * through this one data source.
     */
    private val remote = PaymentRepository()

    // An empty payment info list is reported as a failure.
    suspend fun getPaymentInfoList(authToken: AuthToken, params: PaymentInfoRequestParams) =
        when (val result = remote.fetchPaymentOptions(authToken, InternalPaymentInfoRequestParams(params))) {
            is ShareResult.Success -> {
                // The channel list is built only to test for emptiness; the Success returned wraps
                // the original response data, not that list.
                if (result.data.toPaymentChannelList().isEmpty()) {
                    ShareResult.Failure(PaymentError.NO_PAYMENT_INFO)
                } else {
                    ShareResult.Success(result.data)
                }
            }
            is ShareResult.Failure -> result
        }

    /**
     * Fetches rebate options; a null rebateIds becomes an empty list before the call.
     */
    suspend fun getPaymentMethodsByRegion(
            authToken: AuthToken,
            appId: Long,
            platform: Long,
            locale: Locale,
            rebateIds: List<String>?
    ) =
        remote.fetchRebateOptions(authToken, appId, platform, locale, rebateIds.orEmpty())

    suspend fun getPaymentMethods(
            authToken: AuthToken,
            appId: Long,
            platform: Long,
            locale: Locale,
            appItemIds: List<String>?
    ) =
        remote.fetchAppItems(authToken, appId, platform, locale, appItemIds.orEmpty())

    suspend fun getPaymentInfo(authToken: AuthToken, params: PaymentInfoRequestParams) =
        remote.fetchPricing(authToken, InternalPaymentInfoRequestParams(params))

    // The cached event config is reused while the server reports the same version.
    @Suppress("unused")
    suspend fun getLessIsMoreEvents(appId: String, isActive: Boolean): ShareResult<List<LessIsMoreEvent>> {
        val eventVersionCached = paymentCache.getEventConfigVersion()
        return when (val result = remote.fetchStatus(appId, eventVersionCached)) {
            is ShareResult.Success -> {
                val response = result.data
                // Example: the cached version is v1 and the server reports v2, so v2 and the new
                // config are stored and the fresh events are used. If the server reports v1, the
                // events are read back from the cache instead.
                val events = if (response.version != eventVersionCached) {
                    paymentCache.saveEventConfigVersion(response.version)
                    paymentCache.cacheEventConfig(response)
                    response.events
                } else {
                    paymentCache.getEventConfig(eventVersionCached)
                }
                // The time filter runs on both paths, so cached events are rechecked against the
                // current time on every call.
                ShareResult.Success(events.filterActiveEvents(isActive))
            }
            is ShareResult.Failure -> ShareResult.Failure(result.error)
        }
    }

    suspend fun createPurchaseRequest(
            authToken: AuthToken,
            uid: String?,
            params: PurchaseRequestParams,
            localCurrency: String,
            itemId: String,
            topupLimit: Int?
    ) =
        remote.fetchTransactionInfo(authToken, uid, InternalPurchaseRequestParams(params), localCurrency, itemId, topupLimit)

    suspend fun submitPurchase(
            authToken: AuthToken,
            params: PurchaseRequestParams
    ) =
        remote.fetchOrderDetails(authToken, InternalPurchaseRequestParams(params))

    suspend fun purchaseIfEligible(
            authToken: AuthToken,
            params: PurchaseRequestParams,
            error: ErrorReason
    ) {
        val itemId = params.itemId
        val eventId = params.eventId
        val eventTxnId = params.eventTxnId
        val errorCodesToBeIgnored = intArrayOf(
                PaymentError.ITEM_LIMIT.code,
                PaymentError.PURCHASE_BLOCKED.code
        )
        // The status check needs all three ids. An empty eventTxnId, or an error code of
        // ITEM_LIMIT, means no remote call, and the result of the call is discarded in any case.
        if (itemId.isNotEmpty() && eventId.isNotEmpty() && eventTxnId.isNotEmpty() && error.code !in errorCodesToBeIgnored) {
            remote.fetchPurchaseStatus(authToken, InternalPurchaseRequestParams(params))
        }
    }

    suspend fun redeemRebate(
        authToken: AuthToken,
        appServerId: String,
        appRoleId: String,
        rebateCardId: Long?
    ): ShareResult<RedeemResponse> {
        // Fails fast with EVENTS_DISABLED, making no remote call, while the redeem cache reports
        // itself unavailable.
        if (!cache.isAvailable) {
            return ShareResult.Failure(PaymentError.EVENTS_DISABLED)
        }
        val result = remote.fetchDeliveryStatus(authToken, appServerId, appRoleId, rebateCardId)
        return if (result is ShareResult.Success) {
            // Both known server error strings mark the cache as redeemed before being mapped to
            // their own PaymentError; any other value passes the response through unchanged.
            when (result.data.error) {
                "error_not_available" -> {
                    cache.markRedeemed()
                    ShareResult.Failure(PaymentError.REDEEM_NOT_AVAILABLE)
                }
                "error_already_redeemed" -> {
                    cache.markRedeemed()
                    ShareResult.Failure(PaymentError.ALREADY_REDEEMED)
                }
                else -> {
                    // Marks the cache only when the response itself reports success.
                    result.data.takeIf { it.isSuccess() }?.run { cache.markRedeemed() }
                    result
                }
            }
        } else {
            // A failed call clears the cache rather than marking it, then returns the original
            // failure.
            cache.invalidate()
            result
        }
    }

    companion object {
        private fun List<Event>.filterActiveEvents(isActive: Boolean): List<LessIsMoreEvent> {
            // Read once, so every event in the list is compared against the same instant, in
            // seconds, the unit compared with startTime and endTime.
            val currentInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            return asSequence()
                .filter { it.isEventActive(isActive, currentInSeconds) }
                .map { it.toLessIsMoreEvent() }
                .toList()
        }

        /**
         * With isActive false every event passes. Otherwise both bounds are inclusive: with start
         * 100 and end 200, the event is kept at time 200 and dropped at 201.
         */
        private fun Event.isEventActive(isActive: Boolean, currentInSeconds: Long) =
                if (!isActive) true else startTime <= currentInSeconds && currentInSeconds <= endTime

        private fun Event.toLessIsMoreEvent() = LessIsMoreEvent(this)
    }
}
