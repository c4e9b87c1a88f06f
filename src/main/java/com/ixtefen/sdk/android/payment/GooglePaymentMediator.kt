package com.ixtefen.sdk.android.payment

import billing.DefaultPurchaseUpdateListener
import app.billing.PurchaseUpdateListener
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.api.GoogleGopService
import com.ixtefen.sdk.android.payment.api.PaymentApiService
import com.google.auto.service.AutoService

/**
 * Registers this class as a PaymentService implementation for ServiceLoader lookup.
 */
@AutoService(PaymentService::class)
class GooglePaymentMediator : AbstractPaymentService() {

    /**
     * Both clients are created on first use, not when the mediator is constructed.
     */
    private val billingProvider: HttpClient by lazy {
        HttpClient.create(this)
    }

    private val gopServiceProvider: GoogleGopService by lazy {
        GoogleGopService.create(this)
    }

    private val paymentStore: PurchaseUpdateListener = DefaultPurchaseUpdateListener()

    /**
     * The cast holds only while getApiService returns gopServiceProvider. Overriding it with
     * another PaymentApiService makes this throw.
     */
    suspend fun purchaseGoogle(
        token: AuthToken,
        itemId: String,
        itemName: String,
        purchase: Purchase,
        currencyCodISO4217: String,
        regionCode: String,
        userId: Long,
        productType: String
    ) = (getApiService() as GoogleGopService).commitPayment(
            token,
            itemId,
            itemName,
            purchase,
            currencyCodISO4217,
            regionCode,
            userId,
            productType
        )

    override fun getPaymentFlow(): PaymentFlow {
        return billingProvider
    }

    override fun getApiService(): PaymentApiService {
        return gopServiceProvider
    }
}
