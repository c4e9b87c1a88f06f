/*
 * Forwards to the given manager's whenAgreed, where all queueing and running happen.
 */
package privacy

object PrivacyPolicyUtils {
    /** Runs [block] behind [policy]: at once when agreed, else when the user agrees. */
    @JvmStatic
    fun runWithPolicy(policy: PrivacyPolicyManager, block: () -> Unit) {
        policy.whenAgreed(block)
    }
}
