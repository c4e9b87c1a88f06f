package app.login

import android.app.Activity
import result.ShareResult as Result
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import logging.LogUtils
import services.GoogleAvailability
import config.AppIdProvider

class GoogleSignInClientFactory(
    private val activity: Activity
) {

    /**
     * Returns a client only when the Play Services check succeeds; otherwise logs the error and
     * returns it as a Failure.
     */
    fun signIn(): Result<GoogleSignInClient> {
        val playServicesResult = GoogleAvailability.check()
        val error = if (playServicesResult is Result.Failure) {
            LogUtils.error(playServicesResult.error.localizedMessage)

            playServicesResult.error

        } else {
            val clientId = AppIdProvider.getGoogleClientId()
            val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build()

            // Returns early, so the Failure below is reached only when the check failed.
            return Result.Success(
                GoogleSignIn.getClient(activity, googleSignInOptions)
            )
        }

        return Result.Failure(error)
    }
}
