/*
 * Blocks queued by whenAgreed run once, on the thread that sets agreed, and are then dropped.
 */
package privacy

/**
 * The user's answer to the privacy policy, set by the game: 0 not asked yet, 1 agreed,
 * 2 refused. Work gated on the policy waits here until the status becomes agreed.
 */
object PrivacyPolicyManager {
    const val STATUS_UNKNOWN = 0
    const val STATUS_AGREED = 1
    const val STATUS_REFUSED = 2

    @Volatile
    private var status = STATUS_UNKNOWN
    private val pending = mutableListOf<() -> Unit>()

    @JvmStatic
    fun setStatus(newStatus: Int) {
        val ready: List<() -> Unit>
        synchronized(pending) {
            status = newStatus
            // Setting any status other than agreed keeps the queue, so queued blocks wait for a
            // later agree.
            if (newStatus != STATUS_AGREED) return
            ready = pending.toList()
            pending.clear()
        }
        // Blocks run after the lock is released, so other threads calling in are not held while
        // they run.
        ready.forEach { it() }
    }

    @JvmStatic
    fun getStatus(): Int = status

    @JvmStatic
    fun isAgreed(): Boolean = status == STATUS_AGREED

    /** Runs [block] now if agreed, otherwise once the status becomes agreed. */
    internal fun whenAgreed(block: () -> Unit) {
        synchronized(pending) {
            if (status != STATUS_AGREED) {
                pending.add(block)
                return
            }
        }
        // When the status is already agreed, the block runs at once on the caller's thread.
        block()
    }
}
