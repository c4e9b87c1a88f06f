/*
 * Holds the state that the purchase actions share: the activity, transaction key, auth token,
 * request params and billing services. productDetails is the only mutable field; it stays null
 * until a product lookup sets it.
 */
package app.billing

import android.app.Activity
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.AbstractPaymentService
import com.ixtefen.sdk.android.payment.BillingManager
import com.ixtefen.sdk.android.payment.PaymentManager
import com.ixtefen.sdk.android.payment.model.Product
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

data class PurchaseContext(
    val activity: Activity,
    val transactionKey: String,
    val mediator: AbstractPaymentService,
    val token: AuthToken,
    val params: PurchaseRequestParams,
    val billingApi: BillingManager,
    val transactionRecord: PaymentManager,
    var productDetails: Product? = null
)
