package app.billing2

import com.android.billingclient.api.BillingResult

// ---------------------------------------------------------------------------
// Data models
// ---------------------------------------------------------------------------

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)
