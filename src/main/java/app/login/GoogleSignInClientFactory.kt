/*
 * Builds a Google sign-in client for the activity that requests an ID token for the app's Google
 * client ID and the account email. Play services are checked first: a failed check is logged and
 * its own error is returned as Failure, while a passing check returns the client wrapped in
 * Success.
 */
package app.login

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import config.AppIdProvider
import logging.LogUtils
import result.ShareResult
import services.GoogleAvailability

class GoogleSignInClientFactory(
    private val activity: Activity
) {

    fun signIn(): ShareResult<GoogleSignInClient> {
        val playServicesResult = GoogleAvailability.check()
        val error = if (playServicesResult is ShareResult.Failure) {
            LogUtils.error(playServicesResult.error.localizedMessage)

            playServicesResult.error

        } else {
            val clientId = AppIdProvider.getGoogleClientId()
            val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build()

            return ShareResult.Success(
                GoogleSignIn.getClient(activity, googleSignInOptions)
            )
        }

        // Reached only when the Play services check failed.
        return ShareResult.Failure(error)
    }
}
