/*
 * Implements the payment service by running each public request in a coroutine tied to the
 * caller's activity. Most requests fetch the session token first and report back through a
 * callback. Network calls go through the abstract apiService, and client-side payment steps go
 * through the abstract paymentFlow; subclasses supply both, while eventManager tracks orders and
 * the last server and role. Channel and pricing lookups can filter channels, rename rebate items
 * and localize prices, and channels left with no items are dropped. initEvent submits an event
 * purchase and then passes updated parameters to purchase, and refreshPaymentInfo copies
 * eventManager's record count into paymentFlow after redeems and info loads.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import app.billing.AbstractProvider
import app.billing.DefaultProvider
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.LocalizeResult
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.storage.PaymentCache
import errors.ErrorCodes
import regions.RegionFormatter
import kotlinx.coroutines.Dispatchers
import filter.ChannelFilter
import googlepay.PaymentRepository2
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.activity.scopeOf
import rebate.RedeemCache
import result.ResultCallback
import result.ShareResult
import session.SessionProvider
import errors.ErrorFactory

/**
 * Subclasses must supply paymentFlow and apiService. The caches and eventManager are built on
 * first access, not during construction.
 */
abstract class AbstractPaymentService : PaymentService {

    /**
     * Built once on first read; Kotlin's default lazy mode synchronizes that first initialization.
     */
    val paymentCache: PaymentCache by lazy {
        PaymentCache()
    }

    val rebateCache: RedeemCache by lazy {
        RedeemCache()
    }

    /**
     * Lazy so that PaymentManager.create receives this only after subclass construction has
     * finished and paymentFlow and apiService are set. Creating it eagerly would hand over a
     * partly built service.
     */
    val eventManager: PaymentManager by lazy {
        PaymentManager.create(this)
    }

    private val config: AbstractProvider =
        DefaultProvider()

    abstract val paymentFlow: PaymentFlow

    abstract val apiService: PaymentRepository2

    /**
     * Reads the record count from eventManager and pushes it into paymentFlow. The first call also
     * forces eventManager's lazy creation.
     */
    fun refreshPaymentInfo() {
        paymentFlow.updateRecordCount(
            eventManager.getRecordCount()
        )
    }

    override fun redeemItem(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: ResultCallback,
    ) {

        // The token lookup and redeem run on the IO dispatcher. The refresh and callback are then
        // switched to Main, so onResult runs on the UI thread.
        activity
            .scopeOf()
            .launch(Dispatchers.IO) {

                val auth =
                    SessionProvider.getTokenResult()

                // A failed token lookup is re-typed as Failure<Nothing> with the same error, so
                // both branches yield a ShareResult for the callback. Redeem is never attempted
                // without a token.
                val result =
                    when (auth) {

                        is ShareResult.Success -> {

                            // Stored before paymentFlow.redeem runs, so the last server and role
                            // are set even when redeem fails.
                            eventManager.updateLastUser(
                                serverId,
                                roleId,
                            )

                            paymentFlow.redeem(
                                activity,
                                auth.value,
                            )
                        }

                        is ShareResult.Failure ->
                            ShareResult.Failure<Nothing>(auth.error)
                    }

                withContext(
                    Dispatchers.Main,
                ) {

                    // The refresh runs before the callback, so a caller reading payment state
                    // inside onResult already sees the new record count.
                    refreshPaymentInfo()

                    callback.onResult(
                        result,
                    )
                }
            }
    }

    override fun purchase(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: PaymentFacade.ResultCallback,
    ) {

        // Starts on Main.immediate. When called from the main thread, the validation failures
        // below reach the callback before purchase returns, because no suspension happens first.
        activity
            .scopeOf()
            .launch(Dispatchers.Main.immediate) {

                // Checked before any token lookup. An empty itemId fails with INVALID_PARAMETER
                // and default extra info.
                if (params.itemId.isEmpty()) {

                    callback.onResult(
                        ShareResult.Failure<Nothing>(
                            ErrorFactory.create(
                                ErrorCodes.INVALID_PARAMETER,
                                "itemId is empty",
                            ),
                        ),
                        PaymentExtraInfo.default(),
                    )

                    return@launch
                }

                // Uses the nullable getToken rather than getTokenResult, so a missing session has
                // no detailed error and is reported as NOT_LOGGED_IN.
                val auth =
                    SessionProvider.getToken()

                if (auth == null) {

                    callback.onResult(
                        ShareResult.Failure<Nothing>(
                            ErrorCodes.NOT_LOGGED_IN,
                        ),
                        PaymentExtraInfo.default(),
                    )

                    return@launch
                }

                // Stored before startPayment, so the last server and role reflect this purchase
                // even if starting fails.
                eventManager.updateLastUser(
                    params.serverId,
                    params.roleId,
                )

                // startPayment also receives the callback. On failure this method reports the
                // error itself and stops, so paymentFlow never gets an order.
                val startResult =
                    eventManager.startPayment(
                        activity,
                        params.serverId,
                        params.roleId,
                        params.itemId,
                        callback,
                    )

                if (startResult is ShareResult.Failure) {

                    callback.onResult(
                        startResult,
                        PaymentExtraInfo.default(),
                    )

                    return@launch
                }

                // The cast holds because the Failure case returned just above.
                val createOrder =
                    (startResult as ShareResult.Success).value

                // When pay succeeds, nothing more happens in this method and no onResult call
                // follows here. The callback was already handed to startPayment and pay.
                val payResult =
                    paymentFlow.pay(
                        activity,
                        createOrder,
                        auth,
                        params,
                        callback,
                    )

                if (payResult is ShareResult.Failure) {

                    // On a failed payment, the error, token and params go to purchaseIfEligible
                    // first, and only then is the pending record removed.
                    apiService.purchaseIfEligible(
                        auth,
                        params,
                        payResult.error,
                    )

                    // removeRecord yields the record for createOrder or null. Only a found record
                    // is sent notifyResult with the failure; with null, the failure goes nowhere
                    // further in this method.
                    eventManager
                        .removeRecord(
                            createOrder,
                        )
                        ?.notifyResult(
                            payResult,
                        )
                }
            }
    }

    override fun redeemGift(
        activity: Activity,
        giftId: Long?,
        serverId: Long,
        roleId: Long,
        callback: ResultCallback,
    ) {

        // Same threading as redeemItem: the network work runs on IO and delivery runs on Main.
        activity
            .scopeOf()
            .launch(Dispatchers.IO) {

                val auth =
                    SessionProvider.getTokenResult()

                val result =
                    when (auth) {

                        is ShareResult.Success -> {

                            // Server and role ids are sent as decimal strings, and a null giftId
                            // is passed through unchanged.
                            apiService.redeemRebate(
                                auth.value,
                                serverId.toString(),
                                roleId.toString(),
                                giftId,
                            )
                        }

                        is ShareResult.Failure ->
                            ShareResult.Failure<Nothing>(auth.error)
                    }

                withContext(
                    Dispatchers.Main,
                ) {

                    // Wraps a successful value in RedeemInfo and re-types failures. Unlike
                    // redeemItem, no refreshPaymentInfo call follows a gift redeem.
                    val redeemInfo =
                        when (result) {

                            is ShareResult.Success ->
                                ShareResult.Success(
                                    RedeemInfo(
                                        result.value,
                                    ),
                                )

                            is ShareResult.Failure ->
                                ShareResult.Failure<Nothing>(result.error)
                        }

                    callback.onResult(
                        redeemInfo,
                    )
                }
            }
    }

    private
    /**
     * Builds the channel list for getPaymentInfo on IO. It fetches the channels, then either drops
     * non-rebate options or renames rebate items, then optionally localizes prices, and finally
     * drops channels with no items. Any failure along the way short-circuits with its original
     * error. An empty result becomes NoChannels, so the caller never gets an empty success.
     */
    suspend fun loadPaymentChannelInfo(
        activity: Activity,
        params: PaymentInfoRequestParams,
    ): ShareResult<
            PaymentChannelInfo
            > {

        return withContext(
            Dispatchers.IO,
        ) {

            // A missing token ends the whole withContext block with NOT_LOGGED_IN, before any
            // network call.
            val auth =
                SessionProvider.getToken()
                    ?: return@withContext ShareResult.Failure(
                        ErrorCodes.NOT_LOGGED_IN,
                    )

            when (
                val paymentResult =
                    apiService.getPaymentInfo(
                        auth,
                        params,
                    )
            ) {

                is ShareResult.Failure ->
                    ShareResult.Failure<Nothing>(paymentResult.error)

                is ShareResult.Success -> {

                    val channels =
                        paymentResult.value

                    val filtered =
                        when {

                            // This branch is checked first. When both filterNonRebateOptions and
                            // requireRebateCardsInfo are true, only the filter runs and no
                            // denomination request is made.
                            params.filterNonRebateOptions ->
                                ShareResult.Success(
                                    ChannelFilter
                                        .filterNonRebate(
                                            channels,
                                        ),
                                )

                            // May issue a second request. If it fails, the whole load fails even
                            // though the base channel list was fetched.
                            params.requireRebateCardsInfo ->
                                fetchDenominations(
                                    auth,
                                    params,
                                    channels,
                                )

                            else ->
                                paymentResult
                        }

                    // Stays NOT_SPECIFIED unless localization is requested. It is a var so the
                    // branch below can record the outcome while final is being computed.
                    var localizeResult =
                        LocalizeResult.NOT_SPECIFIED

                    val final =
                        when (filtered) {

                            is ShareResult.Failure ->
                                ShareResult.Failure<Nothing>(filtered.error)

                            is ShareResult.Success -> {

                                // A localization failure is not fatal. localizeResult is created
                                // from false and the unlocalized list is kept, so channels still
                                // come back with their original prices.
                                if (params.localizeProductPrice) {

                                    val localized =
                                        paymentFlow
                                            .localizePrices(
                                                activity,
                                                filtered.value,
                                            )

                                    localizeResult =
                                        LocalizeResult.create(
                                            localized
                                                    is ShareResult.Success,
                                        )

                                    if (localized is ShareResult.Success) {
                                        localized
                                    } else {
                                        filtered
                                    }
                                } else {
                                    filtered
                                }
                            }
                        }

                    when (final) {

                        is ShareResult.Failure ->
                            ShareResult.Failure<Nothing>(final.error)

                        is ShareResult.Success -> {

                            // Removes channels whose items list is empty. For example, three
                            // channels with 2, 0 and 5 items leave two. If none remain, the result
                            // is NoChannels.
                            val cleaned =
                                final.value.filter {
                                    it.items.isNotEmpty()
                                }

                            if (cleaned.isEmpty()) {

                                ShareResult.Failure(
                                    PaymentError.NoChannels,
                                )
                            } else {

                                // The request params are returned alongside the kept channels and
                                // the localization outcome.
                                ShareResult.Success(
                                    PaymentChannelInfo(
                                        params,
                                        cleaned,
                                        localizeResult,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Renames denominations that carry a rebate card after the matching rebate option.
    private
    suspend fun fetchDenominations(
        auth: AuthToken,
        params: PaymentInfoRequestParams,
        channels: List<PaymentChannel>,
    ): ShareResult<
            List<PaymentChannel>
            > {

        // Gathers the rebateCardId of every item in every channel as strings, skipping ids of 0.
        // Duplicates are kept, so items with ids 0, 7 and 7 give ["7", "7"].
        val ids =
            channels.asSequence()
                .flatMap { it.items }
                .filter { it.rebateCardId != 0L }
                .map { it.rebateCardId.toString() }
                .toList()

        // With no rebate card ids there is nothing to look up, so the input channels come back
        // unchanged as a success.
        if (ids.isEmpty()) {

            return ShareResult.Success(
                channels,
            )
        }

        // If this lookup fails, the enrichment fails, and loadPaymentChannelInfo then fails as a
        // whole.
        return when (
            val denoms =
                apiService
                    .getPaymentMethodsByRegion(
                        auth,
                        params.serverId,
                        params.roleId,
                        params.locale,
                        ids,
                    )
        ) {

            is ShareResult.Failure ->
                ShareResult.Failure<Nothing>(denoms.error)

            is ShareResult.Success -> {

                // Indexed by id so each item needs only one lookup. If two entries share an id,
                // associateBy keeps the last one.
                val map =
                    denoms.value.associateBy {
                        it.id
                    }

                // Each channel is copied with denominations set to its items. An item whose
                // rebateCardId has a map entry takes that entry's info.name and keeps every other
                // field; unmatched items pass through unchanged.
                ShareResult.Success(
                    channels.map { channel ->

                        channel.copy(
                            denominations =
                                channel.items.map { item ->

                                    val denomination =
                                        map[item.rebateCardId]

                                    if (denomination != null) {

                                        item.copy(
                                            name =
                                                denomination.info.name,
                                        )
                                    } else {
                                        item
                                    }
                                },
                        )
                    },
                )
            }
        }
    }

    private
    /**
     * Builds PricingEventInfo for getPaymentChannels on IO. It gets the token, calls
     * getPaymentInfoList, and converts the response into channels and pricing events. An empty
     * channel list fails with NoChannels before any localization. Only the channel picked by
     * ChannelFilter.firstChannel contributes denominations, while events come straight from the
     * response whether or not prices were localized.
     */
    suspend fun loadEventPricing(
        activity: Activity,
        params: PaymentInfoRequestParams,
    ): ShareResult<
            PricingEventInfo
            > {

        return withContext(
            Dispatchers.IO,
        ) {

            val auth =
                SessionProvider.getTokenResult()

            if (auth is ShareResult.Failure) {

                return@withContext ShareResult.Failure(auth.error)
            }

            // The cast holds because a Failure returned just above.
            val regionResult =
                (auth as ShareResult.Success)
                    .let {

                        apiService.getPaymentInfoList(
                            it.value,
                            params,
                        )
                    }

            if (
                regionResult is ShareResult.Failure
            ) {

                return@withContext ShareResult.Failure(regionResult.error)
            }

            val response =
                (regionResult as ShareResult.Success)
                    .value

            // A var because a successful localization replaces it. A failed localization leaves
            // the original list and only sets localizeResult.
            var channels =
                response.toPaymentChannelList()

            if (channels.isEmpty()) {

                return@withContext ShareResult.Failure(
                    PaymentError.NoChannels,
                )
            }

            var localizeResult =
                LocalizeResult.NOT_SPECIFIED

            if (
                params.localizeProductPrice
            ) {

                val localized =
                    paymentFlow.localizePrices(
                        activity,
                        channels,
                    )

                localizeResult =
                    LocalizeResult.create(
                        localized
                                is ShareResult.Success,
                    )

                if (localized is ShareResult.Success) {
                    channels = localized.value
                }
            }

            val first =
                ChannelFilter
                    .firstChannel(channels)

            // If firstChannel does not succeed, or the chosen channel has no items, denomination
            // is an empty list instead of an error, and the overall result is still Success.
            val info =
                PricingEventInfo(
                    denomination =
                        (first as? ShareResult.Success)
                            ?.value
                            ?.items
                            ?: emptyList(),
                    events =
                        response.toPricingEvents(),
                    localizeResult =
                        localizeResult,
                )

            // This refresh runs inside the IO context, and only when localization was requested
            // and channels is non-empty.
            if (
                params.localizeProductPrice &&
                channels.isNotEmpty()
            ) {

                refreshPaymentInfo()
            }

            ShareResult.Success(info)
        }
    }

    override fun getPaymentChannels(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: ResultCallback,
    ) {

        // Starts on Main.immediate, and loadEventPricing switches to IO by itself, so the callback
        // resumes on Main. Unlike getPaymentInfo, no refresh follows the load.
        activity
            .scopeOf()
            .launch(Dispatchers.Main.immediate) {

                val result =
                    loadEventPricing(
                        activity,
                        params,
                    )

                callback.onResult(
                    result,
                )
            }
    }

    override fun getPaymentInfo(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: ResultCallback,
    ) {

        activity
            .scopeOf()
            .launch(Dispatchers.Main.immediate) {

                val result =
                    loadPaymentChannelInfo(
                        activity,
                        params,
                    )

                // Runs on Main after every load, whether it succeeded or failed, and before the
                // caller is told the result.
                refreshPaymentInfo()

                callback.onResult(
                    result,
                )
            }
    }

    override fun initEvent(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: PaymentFacade.InitCallback,
    ) {

        // Validates itemId first and then eventId. Each empty value fails with INVALID_PARAMETER
        // before any token lookup.
        activity
            .scopeOf()
            .launch(Dispatchers.Main.immediate) {

                if (params.itemId.isEmpty()) {

                    callback.onInitResult(
                        ShareResult.Failure<Nothing>(
                            ErrorFactory.create(
                                ErrorCodes.INVALID_PARAMETER,
                                "itemId is empty",
                            ),
                        ),
                    )

                    return@launch
                }

                if (params.eventId.isEmpty()) {

                    callback.onInitResult(
                        ShareResult.Failure<Nothing>(
                            ErrorFactory.create(
                                ErrorCodes.INVALID_PARAMETER,
                                "eventId is empty",
                            ),
                        ),
                    )

                    return@launch
                }

                val auth =
                    SessionProvider.getTokenResult()

                // Only submitPurchase is moved to IO. The token lookup runs on the launching
                // dispatcher.
                val result =
                    when (auth) {

                        is ShareResult.Success -> {

                            withContext(
                                Dispatchers.IO,
                            ) {

                                apiService.submitPurchase(
                                    auth.value,
                                    params,
                                )
                            }
                        }

                        is ShareResult.Failure ->
                            ShareResult.Failure<Nothing>(auth.error)
                    }

                if (result is ShareResult.Failure) {

                    callback.onInitResult(
                        result,
                    )

                    return@launch
                }

                result as ShareResult.Success

                // The callback hears init success before purchase starts. The same callback object
                // is then passed into purchase, so it can also receive the purchase outcome later.
                callback.onInitResult(
                    ShareResult.Success(
                        EventInitResult(
                            result.value,
                        ),
                    ),
                )

                // Rebuilds params through its builder, adding the eventTransactionId returned by
                // submitPurchase as eventTxnId.
                val updatedParams =
                    params.newBuilder()
                        .apply {
                            eventTxnId =
                                result.value
                                    .eventTransactionId
                        }
                        .build()

                // purchase runs its own checks again. It revalidates itemId and looks up the token
                // through getToken.
                purchase(
                    activity,
                    updatedParams,
                    callback,
                )
            }
    }

    override fun showPaymentUnavailable(
        activity: Activity,
        title: String,
        params: PaymentInfoRequestParams,
        callback: PaymentFacade.ResultCallback,
    ) {

        // The return value is discarded. Afterwards the callback always gets a MODULE_NOT_FOUND
        // failure with default extra info; activity, title and params are not read.
        PaymentState.getLazyMediator()

        callback.onResult(
            ShareResult.Failure<Nothing>(
                ErrorFactory.create(
                    PaymentError.MODULE_NOT_FOUND,
                    "Payment UI module is not found",
                ),
            ),
            PaymentExtraInfo.default(),
        )
    }

    override fun loadChannels(
        activity: Activity,
        callback: ResultCallback,
    ) {
        // launch without a dispatcher argument runs on whatever dispatcher the scope carries. No
        // token is fetched before fetchChannels.
        activity
            .scopeOf()
            .launch {

                callback.onResult(
                    paymentFlow.fetchChannels(),
                )
            }
    }

    override fun bindRegion(
        activity: Activity,
        region: String,
        flag: Boolean,
        callback: ResultCallback,
    ) {
        // The token is only checked for success; its value is not passed on. getLessIsMoreEvents
        // receives the region after RegionFormatter.format, together with the flag.
        activity
            .scopeOf()
            .launch(Dispatchers.IO) {
                val auth =
                    SessionProvider.getTokenResult()

                val result =
                    when (auth) {
                        is ShareResult.Success ->
                            apiService.getLessIsMoreEvents(
                                RegionFormatter.format(region),
                                flag,
                            )

                        is ShareResult.Failure ->
                            ShareResult.Failure<Nothing>(auth.error)
                    }

                withContext(Dispatchers.Main) {
                    callback.onResult(result)
                }
            }
    }

    override fun getDenominationInfo(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: ResultCallback,
    ) {

        // Makes the same request as fetchDenominations, but the caller supplies rebateIds, and the
        // raw result goes to the callback on Main without any renaming.
        activity
            .scopeOf()
            .launch(Dispatchers.IO) {

                val auth =
                    SessionProvider.getTokenResult()

                val result =
                    when (auth) {

                        is ShareResult.Success -> {

                            apiService
                                .getPaymentMethodsByRegion(
                                    auth.value,
                                    serverId,
                                    roleId,
                                    locale,
                                    rebateIds,
                                )
                        }

                        is ShareResult.Failure ->
                            ShareResult.Failure<Nothing>(auth.error)
                    }

                withContext(
                    Dispatchers.Main,
                ) {

                    callback.onResult(
                        result,
                    )
                }
            }
    }

    override fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>,
        callback: ResultCallback,
    ) {

        // Launched on Main with no switch to IO, so getPaymentMethods is called from the main
        // dispatcher and its result is delivered directly without a withContext.
        activity
            .scopeOf()
            .launch(Dispatchers.Main) {

                val auth =
                    SessionProvider.getTokenResult()

                val result =
                    when (auth) {

                        is ShareResult.Success -> {

                            apiService
                                .getPaymentMethods(
                                    auth.value,
                                    serverId,
                                    roleId,
                                    locale,
                                    itemIds,
                                )
                        }

                        is ShareResult.Failure ->
                            ShareResult.Failure<Nothing>(auth.error)
                    }

                callback.onResult(
                    result,
                )
            }
    }
}
