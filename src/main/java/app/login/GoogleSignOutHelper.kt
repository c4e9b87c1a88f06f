/*
 * Signs the current Google account out for a LoginProvider whose isAuthorized suspends until the
 * sign-out task ends. The client is either passed in or built by GoogleSignInClientFactory. Each
 * task outcome has its own listener holding the same continuation: success resumes with true, and
 * cancellation or failure resumes with false. Every resume is guarded by isActive and an
 * IllegalStateException catch, so a listener that fires after the coroutine was cancelled or
 * already resumed does nothing.
 */
package app.login

import android.app.Activity
import auth.login.LoginProvider
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import logging.LogUtils
import result.ShareResult
import kotlin.coroutines.resume

class GoogleSignOutHelper(
    private val client: GoogleSignInClient?
) : LoginProvider {

    /**
     * A Failure from the factory, such as unavailable Play services, leaves the client null
     * instead of throwing.
     */
    constructor(activity: Activity) : this(
        (GoogleSignInClientFactory(activity).signIn() as? ShareResult.Success)?.value
    )

    override suspend fun isAuthorized(): Boolean = suspendCancellableCoroutine { continuation ->
        val googleSignInClient = client
        if (googleSignInClient != null) {
            googleSignInClient.signOut()
                .addOnSuccessListener(OnSuccessCallback(SignOutCallback(continuation)))
                .addOnCanceledListener(CanceledCallback(continuation))
                .addOnFailureListener(FailureCallback(continuation))
        } else {
            // With no client there is nothing to sign out, so the call resumes at once with true.
            if (continuation.isActive) {
                try {
                    continuation.resume(true)
                } catch (e: IllegalStateException) {
                    // the continuation was already resumed
                }
            }
        }
    }

    /**
     * A plain function type, wrapped by OnSuccessCallback below before it is registered as the
     * success listener.
     */
    private class SignOutCallback(
        private val continuation: CancellableContinuation<Boolean>
    ) : (Void?) -> Unit {

        override operator fun invoke(voidValue: Void?) {
            LogUtils.info("Google account signed out")
            if (continuation.isActive) {
                try {
                    continuation.resume(true)
                } catch (e: IllegalStateException) {
                    // the continuation was already resumed
                }
            }
        }
    }

    private class CanceledCallback(
        private val continuation: CancellableContinuation<Boolean>
    ) : OnCanceledListener {

        override fun onCanceled() {
            if (continuation.isActive) {
                try {
                    continuation.resume(false)
                } catch (e: IllegalStateException) {
                    // the continuation was already resumed
                }
            }
        }
    }

    private class FailureCallback(
        private val continuation: CancellableContinuation<Boolean>
    ) : OnFailureListener {

        /**
         * The exception is dropped, so the caller only sees false.
         */
        override fun onFailure(exception: Exception) {
            if (continuation.isActive) {
                try {
                    continuation.resume(false)
                } catch (e: IllegalStateException) {
                    // the continuation was already resumed
                }
            }
        }
    }

    /**
     * Adapts a (T?) -> Unit function to the OnSuccessListener interface and passes the result
     * straight through.
     */
    private class OnSuccessCallback<T>(
        private val function: (T?) -> Unit
    ) : OnSuccessListener<T> {

        override fun onSuccess(result: T?) {
            function(result)
        }
    }
}
