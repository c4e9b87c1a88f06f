/*
 * Contract for a billing client: it opens and ends the connection, reports the connection state,
 * queries product details and purchases, launches the purchase flow, and acknowledges or consumes
 * purchases. Every method except endConnection and getConnectionState takes a trailing
 * Continuation and returns Object.
 */
package app.billing;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.ixtefen.sdk.android.payment.model.Product;

import coroutines.Continuation;

import java.util.List;

public interface BillingService {
    Object acknowledgePurchase(Purchase purchase, Continuation continuation);

    Object getBillingConfig(Continuation continuation);

    Object isFeatureSupported(String feature, Continuation continuation);

    void endConnection();

    int getConnectionState();

    Object launchPurchaseFlow(Activity activity, String accountId, Product product, long applicationId, long uid, boolean isOfferPersonalized, Continuation continuation);

    Object queryPurchases(String type, Continuation continuation);

    Object startConnection(Continuation continuation);

    Object queryProductDetails(String skuType, List skus, Continuation continuation);

    Object consumePurchase(Purchase purchase, Continuation continuation);
}
