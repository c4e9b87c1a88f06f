/*
 * Runs one purchase as a fixed chain of PurchaseAction steps that all share the single
 * PurchaseContext built by create. processPurchase walks the steps in order and stops at the first
 * failure. On a failure or an exception it removes the item's cached game data from the mediator's
 * payment cache before returning.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import errors.ErrorCodes
import app.billing.BillingInfoSaveAction
import app.billing.LaunchBillingFlow
import app.billing.ProductLookupAction
import app.billing.PurchaseAction
import app.billing.PurchaseContext
import app.billing.PurchaseRecovery
import app.billing.PurchaseStub
import result.ShareResult
import errors.ErrorFactory

class PurchaseFlow(private val context: PurchaseContext) {

    /**
     * The list order is the execution order, and a new set of steps is built for each run.
     */
    private fun createSteps(): List<PurchaseAction> {
        return listOf(
            PurchaseStub(context),
            PurchaseRecovery(context),
            ProductLookupAction(context),
            PurchaseHandler(context),
            LaunchBillingFlow(context),
            BillingInfoSaveAction(context),
        )
    }

    /**
     * Runs the purchase steps in order and stops at the first step that fails.
     */
    suspend fun processPurchase(): ShareResult<*> {
        try {
            val purchaseActions = createSteps()

            purchaseActions.forEach { action ->
                action.syncPurchases()
                val result = action.handleRequest(context.params)
                // prepare runs right after handleRequest, even when that step has just failed.
                action.prepare()
                if (result is ShareResult.Failure) {
                    // The cached entry is keyed by itemId, so a failed attempt drops only that
                    // item's data.
                    context.mediator.paymentCache.removeGameData(
                        context.params.itemId,
                    )
                    return result
                }
            }

            // Reached only when none of the six steps returned a Failure.
            return ShareResult.success()
        } catch (e: Exception) {
            // Exceptions from createSteps or any step get the same cleanup, then become
            // UNKNOWN_ERROR carrying e.message, which may be null.
            context.mediator.paymentCache.removeGameData(
                context.params.itemId,
            )
            return ShareResult.Failure<Nothing>(
                ErrorFactory.create(
                    ErrorCodes.UNKNOWN_ERROR,
                    e.message,
                ),
            )
        }
    }

    companion object {
        fun create(
            activity: Activity,
            transactionKey: String,
            mediator: AbstractPaymentService,
            token: AuthToken,
            params: PurchaseRequestParams,
            billingApi: BillingManager,
        ): PurchaseFlow {
            val context = PurchaseContext(
                activity = activity,
                transactionKey = transactionKey,
                mediator = mediator,
                token = token,
                params = params,
                billingApi = billingApi,
                transactionRecord = mediator.eventManager,
            )
            return PurchaseFlow(context)
        }
    }
}
