package app.billing;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.ixtefen.sdk.android.payment.model.Product;

import coroutines.Continuation;

import java.util.List;

/**
 * Every method that takes a Continuation completes through it. Only endConnection and
 * getConnectionState return their result directly.
 */
public interface BillingService {
    Object acknowledgePurchase(Purchase purchase, Continuation continuation);

    Object connect(Continuation continuation);

    Object consumePurchase(String purchaseToken, Continuation continuation);

    void endConnection();

    int getConnectionState();

    Object launchPurchaseFlow(Activity activity, String accountId, Product product, long priceMicros, long quantity, boolean isSubscription, Continuation continuation);

    Object queryProductDetails(String productId, Continuation continuation);

    Object queryPurchases(Continuation continuation);

    Object querySkuDetails(String skuType, List skus, Continuation continuation);

    Object verifyPurchase(Purchase purchase, Continuation continuation);
}
