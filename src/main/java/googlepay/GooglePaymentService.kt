/*
 * Sends a completed Google Play purchase to the server's commit endpoint on the IO dispatcher and
 * turns the reply into a Result. A new Retrofit API is built from the COMMON module on every call.
 * A failed call, a failed body extraction and a body whose own result code is not a success all
 * end up as a Failure. The outer step then rebuilds each failure as COMMIT_FAILED, keeping the
 * inner error's cause.
 */
package googlepay

import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.GooglePaymentMediator
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import kotlinx.coroutines.Dispatchers
import result.safeApiCall
import result.ShareResult as Result
import errors.ErrorFactory
import kotlinx.coroutines.withContext
import app.response.ResponseValidator.extractBody

internal class GooglePaymentService(mediator: GooglePaymentMediator) :
    PaymentRepository2(mediator.paymentCache, mediator.rebateCache) {

    private fun createApi(): PaymentApi = RetrofitFactory.retrofitFor(ModuleType.COMMON)
        .create(PaymentApi::class.java)

    suspend fun commitPayment(
        token: AuthToken,
        appServerId: String,
        appRoleId: String,
        data: Purchase,
        displayLocalCurrency: String?,
        userRegion: String?,
        displayLocalCurrencyAmount: Long,
        gameData: String?
    ): Result<CommitPaymentResponse> = withContext(Dispatchers.IO) {
        // openId must be non-null because the !! throws otherwise. Empty region or currency
        // strings and a negative amount are passed as null, so Retrofit leaves those fields out of
        // the form.
        safeApiCall<CommitPaymentResponse> {
            (
                createApi().commitPayment(
                    token.accessToken,
                    token.openId!!,
                    "2",
                    appServerId,
                    appRoleId,
                    data.originalJson,
                    data.quantity.toString(),
                    data.signature,
                    userRegion?.takeIf { it.isNotEmpty() },
                    displayLocalCurrency?.takeIf { it.isNotEmpty() },
                    displayLocalCurrencyAmount.takeIf { it >= 0 },
                    gameData
                )
            ).extractBody({ it }, null).let {
                // Success is judged by the response's result code.
                if (it is Result.Success && !it.value.isSuccess()) Result.Failure(ErrorFactory.create(it.value.code, it.value.error)) else it
            }
        }.run {
            // Only the inner error's cause is carried into the new COMMIT_FAILED error. A Success
            // passes through unchanged.
            when (this) {
                is Result.Failure -> Result.Failure(
                    ErrorFactory.fromCause(
                        PaymentError.COMMIT_FAILED,
                        this.error.cause
                    )
                )

                else -> this
            }
        }

    }

    companion object {
        fun create(mediator: GooglePaymentMediator) =
            GooglePaymentService(mediator)
    }
}
