package app.billing2

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails

/**
 * A null list is passed through.
 */
data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)
