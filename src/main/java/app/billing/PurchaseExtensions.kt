package app.billing

import com.android.billingclient.api.Purchase

internal val Purchase.obfuscatedAccountId: String?
    get() = a()?.a()

internal val Purchase.obfuscatedProfileId: String?
    get() = a()?.b()

/**
 * True only when f() returns 2. Any other value counts as not purchased.
 */
internal val Purchase.isPurchased: Boolean
    get() = f() == 2
