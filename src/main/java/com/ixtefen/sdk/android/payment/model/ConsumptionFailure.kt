/*
 * Pairs a product id with the error from failing to consume it, compared by value over both
 * fields.
 */
package com.ixtefen.sdk.android.payment.model

import errors.ErrorReason
import java.util.Objects

class ConsumptionFailure(
    val productId: String,
    val error: ErrorReason
) {
    /**
     * hashCode hashes the same two fields, so equal failures hash alike in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ConsumptionFailure) {
            return false
        }
        if (productId != other.productId) {
            return false
        }
        return error == other.error
    }

    override fun hashCode(): Int = Objects.hash(
        productId,
        error
    )
}
