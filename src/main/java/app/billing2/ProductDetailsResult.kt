package app.billing2

import com.android.billingclient.api.BillingResult

/**
 * A null list is passed through. Elements are untyped, so callers must cast.
 */
data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<*>?)
