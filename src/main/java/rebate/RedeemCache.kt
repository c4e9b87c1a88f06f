/*
 * Starts open; the flag is volatile, so a change made on one thread is seen on others.
 */
package rebate

/**
 * Whether rebate redeeming is open: it closes once the server says there is nothing (more) to
 * redeem, and opens again after a failed request.
 */
class RedeemCache {
    @Volatile
    var isAvailable: Boolean = true
        private set

    fun markRedeemed() {
        isAvailable = false
    }

    fun invalidate() {
        isAvailable = true
    }
}
