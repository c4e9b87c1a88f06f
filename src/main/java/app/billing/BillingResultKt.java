/*
 * Static helpers for judging and describing Play Billing results. A result counts as success only
 * when its response code is 0, and a purchases result is judged by the billing result it carries.
 * Each public method hands off to a private helper that does the work.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import app.billing2.PurchasesResult;

public abstract class BillingResultKt {
    public static final boolean isSuccessResult(BillingResult billingResult) {
        return isCodeOk(billingResult);
    }

    public static final String describeResult(BillingResult billingResult) {
        return formatResult(billingResult);
    }

    public static final boolean isSuccessResponse(PurchasesResult purchasesResult) {
        return isResponseSuccess(purchasesResult);
    }

    private static final String formatResult(BillingResult billingResult) {
        String debugMessage = billingResult.getDebugMessage();
        // An empty debug message is treated the same as a missing one, so the text ends after the
        // code, e.g. "code: 3" rather than "code: 3, debugMessage: ".
        if (debugMessage == null || debugMessage.length() <= 0) {
            debugMessage = null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("code: ");
        sb.append(billingResult.getResponseCode());
        sb.append(debugMessage != null ? ", debugMessage: " + debugMessage : "");
        return sb.toString();
    }

    private static final boolean isCodeOk(BillingResult billingResult) {
        return billingResult.getResponseCode() == 0;
    }

    private static final boolean isResponseSuccess(PurchasesResult purchasesResult) {
        return isCodeOk(purchasesResult.getBillingResult());
    }
}
