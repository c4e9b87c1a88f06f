/*
 * Runs guest login on the IO dispatcher and passes the result to the callback on the main thread.
 * When no uid or password is stored, grant registers a new guest, saves it and tells the cloud
 * backup agent. It then asks the server for a token and stores the access token.
 */
package guestauth

import android.app.Activity
import auth.login.LoginActivityBase
import com.ixtefen.sdk.android.login.guest.api.GuestApi
import com.ixtefen.sdk.android.login.guest.api.GuestGrantRequest
import com.ixtefen.sdk.android.login.guest.api.GuestRegisterRequest
import com.ixtefen.sdk.android.login.guest.backup.GuestCloudBackupAgent
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.toAuthToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.activity.scopeOf
import login.remote.LoginErrors
import provider.AccessTokenProvider
import result.ShareResult
import java.util.UUID

/**
 * Guest login (platform 4): the device's guest account is created on the server the first time,
 * its uid and password kept in the guest preferences, and a token granted for it.
 */
class GuestLoginHandler(private val activity: Activity) : LoginActivityBase(activity) {

    override fun login(loginParams: LoginParams) {
        activity.scopeOf().launch(Dispatchers.Main.immediate) {
            val result = withContext(Dispatchers.IO) { grant() }
            callback?.onResult(result)
        }
    }

    private suspend fun grant(): ShareResult<AuthToken> {
        val provider = AccessTokenProvider()
        var uid = provider.readValue()
        var password = provider.readPassword()
        // Either value missing counts as no guest. The new password is a UUID with its four
        // hyphens removed, 32 hex characters.
        if (uid.isEmpty() || password.isEmpty()) {
            password = UUID.randomUUID().toString().replace("-", "")
            // A failed registration returns before anything is saved, so the next login tries
            // again with a fresh password.
            when (val registered = GuestApi.register(GuestRegisterRequest(password))) {
                is ShareResult.Failure -> return ShareResult.Failure(registered.error)
                is ShareResult.Success -> uid = registered.value.uid
            }
            // Saved only after the server accepted the password, so the stored uid and password
            // always belong together.
            provider.saveGuest(uid, password)
            GuestCloudBackupAgent.notifyDataChanged()
        }
        // The uid is stored as text and must parse here as an unsigned decimal number. 4 is the
        // guest platform passed to toAuthToken.
        val result = when (val response = GuestApi.grant(GuestGrantRequest(uid.toULong(), password))) {
            is ShareResult.Success -> response.value.toAuthToken(4, LoginErrors.LOGIN_FAILED)
            is ShareResult.Failure -> ShareResult.Failure(response.error)
        }
        // Only a successful grant replaces the stored access token.
        if (result is ShareResult.Success) provider.saveAccessToken(result.value.accessToken)
        return result
    }
}
