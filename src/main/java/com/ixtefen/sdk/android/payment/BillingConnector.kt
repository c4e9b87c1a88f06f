/*
 * Lazily creates one GoogleBillingService and connects it when needed, under a mutex; a failed
 * setup discards the service.
 */
package com.ixtefen.sdk.android.payment

import app.billing.BillingResultKt.describeResult
import app.billing.BillingService
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener as BillingClientListener
import errors.ErrorFactory
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import result.ShareResult

/**
 * Holds one Play billing client and (re)connects it on demand; purchase updates go to [listener].
 */
class BillingConnector private constructor(private val listener: BillingClientListener) {
    /**
     * Without it, two coroutines could both see a null service and each create a client.
     */
    private val mutex = Mutex()
    private var service: BillingService? = null

    /**
     * Returns the cached service at once if it is CONNECTED; otherwise it waits for
     * startConnection and succeeds only on response code OK.
     */
    suspend fun connect(): ShareResult<BillingService> = mutex.withLock {
        val current = service ?: GoogleBillingService.create(listener).also { service = it }
        if (current.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
            return@withLock ShareResult.Success(current)
        }
        // startConnection answers with the setup result.
        val setup = current.startConnection()
        if (setup.responseCode == BillingClient.BillingResponseCode.OK) {
            ShareResult.Success(current)
        } else {
            // The client is ended before its reference is dropped, so it is released, and the next
            // connect creates a new one; the failure message carries the setup result's
            // description.
            current.endConnection()
            service = null
            ShareResult.Failure(ErrorFactory.create(PaymentError.PAYMENT_UNAVAILABLE, "Billing unavailable, ${describeResult(setup)}"))
        }
    }

    fun endConnection() {
        service?.endConnection()
        // The next connect builds a fresh service.
        service = null
    }

    companion object {
        fun create(listener: BillingClientListener): BillingConnector = BillingConnector(listener)
    }
}
