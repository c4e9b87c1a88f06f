/*
 * Gates SDK calls on the privacy policy being agreed; otherwise it returns a Failure carrying the
 * policy error.
 */
package support

import errors.ErrorCodes
import privacy.PrivacyPolicyManager
import result.ShareResult

/** The recall calls reach the SDK server, so they wait until the privacy policy is agreed. */
object LoginChecker {
    fun check(): ShareResult<Unit> =
        if (PrivacyPolicyManager.isAgreed()) ShareResult.success()
        else ShareResult.Failure(ErrorCodes.IfPrivacyPolicyNotAccepted)
}
