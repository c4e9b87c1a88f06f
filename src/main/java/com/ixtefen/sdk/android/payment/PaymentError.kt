/*
 * Shared ErrorReason constants numbered 4001 to 4022 in sequence; @JvmField exposes each one to
 * Java as a static field, and every use shares the same instance.
 */
package com.ixtefen.sdk.android.payment

import errors.ErrorReason

/**
 * The payment errors (codes of the payment range, 4001 and up).
 */
object PaymentError {
    @JvmField val MEDIATOR_NOT_FOUND = ErrorReason(4001, "Payment mediator not found")
    @JvmField val MODULE_NOT_FOUND = ErrorReason(4002, "Module not found")
    /**
     * BillingConnector returns this when Play billing setup fails.
     */
    @JvmField val PAYMENT_UNAVAILABLE = ErrorReason(4003, "Payment unavailable")
    @JvmField val NoChannels = ErrorReason(4004, "No payment channels")
    @JvmField val NO_PAYMENT_INFO = ErrorReason(4005, "No payment info")
    @JvmField val EVENTS_DISABLED = ErrorReason(4006, "Rebate events are disabled")
    @JvmField val REDEEM_NOT_AVAILABLE = ErrorReason(4007, "Nothing to redeem")
    @JvmField val ALREADY_REDEEMED = ErrorReason(4008, "Already redeemed")
    /**
     * GooglePaymentFlow fails the latest record with this when Play reports the item as already
     * owned.
     */
    @JvmField val PURCHASE_EXISTS = ErrorReason(4009, "A purchase of this item is pending")
    @JvmField val ITEM_LIMIT = ErrorReason(4010, "Item purchase limit reached")
    @JvmField val PURCHASE_BLOCKED = ErrorReason(4011, "Purchase blocked")
    @JvmField val PRODUCT_UNAVAILABLE = ErrorReason(4012, "Product unavailable")
    @JvmField val PRODUCT_NOT_FOUND = ErrorReason(4013, "Product not found")
    /**
     * Used for both Play purchase errors and user cancellation, with the detail in the message
     * built by ErrorFactory.create.
     */
    @JvmField val PURCHASE_UPDATE_FAILED = ErrorReason(4014, "Purchase update failed")
    @JvmField val QUERY_FAILED = ErrorReason(4015, "Billing query failed")
    @JvmField val BILLING_FLOW_LAUNCH_FAILED = ErrorReason(4016, "Billing flow launch failed")
    @JvmField val COMMIT_FAILED = ErrorReason(4017, "Commit failed")
    @JvmField val SKU_MISSING = ErrorReason(4018, "Product details missing")
    @JvmField val PAYMENT_NOT_ALLOWED = ErrorReason(4019, "Payment not allowed")
    @JvmField val GAME_DATA_TOO_LONG = ErrorReason(4020, "Game data too long")
    @JvmField val COUNTRY_CODE_ERROR = ErrorReason(4021, "Country code unavailable")
    /**
     * This is the last code in use, so a new error takes 4023 to keep codes unique.
     */
    @JvmField val CHANNEL_EMPTY = ErrorReason(4022, "Payment channel empty")
}
