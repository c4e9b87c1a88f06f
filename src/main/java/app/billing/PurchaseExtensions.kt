package app.billing

import com.android.billingclient.api.Purchase

internal val Purchase.obfuscatedAccountId: String?
    get() = accountIdentifiers?.obfuscatedAccountId

internal val Purchase.obfuscatedProfileId: String?
    get() = accountIdentifiers?.obfuscatedProfileId

/**
 * True only for the PURCHASED state; a pending purchase counts as not purchased.
 */
internal val Purchase.isPurchased: Boolean
    get() = purchaseState == Purchase.PurchaseState.PURCHASED
