package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.payment.dummy.DummyPaymentMediator
import result.ShareResult
import plugin.Plugin
import plugin.PluginLoader
import errors.ErrorFactory
import errors.ErrorCodes

/**
 * Holds shared state and utility logic for the payment plugin.
 *
 * This object provides a centralized place to manage payment-related
 * configuration flags and mediator discovery logic.
 */
object PaymentState {

    /**
     * Indicates whether the test payment channel is enabled.
     *
     * When enabled, mediator discovery prefers the dummy implementation
     * over production ones.
     */
    @Volatile
    var isTestChannel: Boolean = false

    /**
     * Holds the last resolveMediator outcome, failures included. It is null until the first call.
     */
    @Volatile
    private var paymentMediatorCache: ShareResult<*>? = null

    /**
     * Interface for the core payment mediator.
     */
    interface Mediator : Plugin

    /**
     * Loaded once on first access and kept, even when null. It does not depend on the test channel
     * or on paymentMediatorCache.
     */
    private val mediatorLazy = lazy { getPaymentMediator() }

    /**
     * Resolves the payment mediator for the current channel.
     *
     * A cached successful result is reused while its implementation matches
     * the current test mode. Otherwise the first loaded [PaymentService]
     * that matches the mode is chosen: the dummy implementation in test mode,
     * a non-dummy one otherwise. The outcome is cached.
     *
     * @return a success holding the mediator, or a failure if none was found.
     */
    fun resolveMediator(): ShareResult<*> {
        // Read once so the cache check and the plugin choice see the same mode.
        val sdkTestMode = isTestChannel
        // A cached failure never passes this check, so every call after a failure loads the
        // plugins again.
        return paymentMediatorCache?.takeIf {
            it is ShareResult.Success && (it.data is DummyPaymentMediator == sdkTestMode)
        } ?: run {
            val loadPlugins = PluginLoader.loadPlugins(PaymentService::class)
            // The first plugin in loader order that fits the mode wins. For example, in test mode
            // a list of production then dummy yields the dummy.
            val mediator = loadPlugins.firstOrNull { mediator ->
                when (mediator) {
                    is DummyPaymentMediator -> sdkTestMode
                    else -> !sdkTestMode
                }
            }
            val result = mediator?.let { ShareResult.Success(it) } ?: ShareResult.Failure<Nothing>(
                ErrorFactory.create(
                    PaymentError.MEDIATOR_NOT_FOUND,
                    "No Mediator Found, do you forget to add payment dependency?",
                ),
            )
            result
        }.also { result -> paymentMediatorCache = result }
    }

    /**
     * Loads the available [Mediator] implementations.
     *
     * @return the first [Mediator] implementation found, or `null` if there is none.
     */
    private fun getPaymentMediator(): Mediator? {
        return PluginLoader.loadPlugins(Mediator::class).firstOrNull()
    }

    fun getLazyMediator(): Mediator? {
        return mediatorLazy.value
    }
}
