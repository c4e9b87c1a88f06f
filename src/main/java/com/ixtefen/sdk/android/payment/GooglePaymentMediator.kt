/*
 * Supplies a PaymentService backed by Google billing, registered for ServiceLoader discovery
 * through AutoService. Its paymentFlow and apiService overrides give AbstractPaymentService a
 * GooglePaymentFlow and a GoogleGopService. Each is created from this mediator on first access and
 * reused afterwards. purchaseGoogle forwards a Purchase, with server, role, currency, region and
 * amount data, to that service's commitPayment.
 */
package com.ixtefen.sdk.android.payment

import app.billing.PurchaseUpdateListener
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.login.model.AuthToken
import googlepay.GooglePaymentService as GoogleGopService
import googlepay.PaymentRepository2
import com.google.auto.service.AutoService

@AutoService(PaymentService::class)
class GooglePaymentMediator : AbstractPaymentService() {

    /**
     * Lazy, so the flow is built only when paymentFlow is first read, not when the mediator is
     * constructed.
     */
    private val billingProvider: GooglePaymentFlow by lazy {
        GooglePaymentFlow.create(this)
    }

    private val gopServiceProvider: GoogleGopService by lazy {
        GoogleGopService.create(this)
    }

    private val paymentStore: PurchaseUpdateListener = PurchaseUpdateListener()

    /**
     * The cast holds only while apiService returns gopServiceProvider. Overriding it with
     * another PaymentApiService makes this throw.
     */
    suspend fun purchaseGoogle(
        token: AuthToken,
        appServerId: String,
        appRoleId: String,
        purchase: Purchase,
        currencyCodISO4217: String,
        regionCode: String,
        displayLocalCurrencyAmount: Long,
        gameData: String?
    ) = (apiService as GoogleGopService).commitPayment(
            token,
            appServerId,
            appRoleId,
            purchase,
            currencyCodISO4217,
            regionCode,
            displayLocalCurrencyAmount,
            gameData
        )

    override val paymentFlow: PaymentFlow
        get() = billingProvider

    override val apiService: PaymentRepository2
        get() = gopServiceProvider
}
