/*
 * Runs the Facebook login flow through an AndroidX activity-result launcher and reports its
 * outcome as ShareResult values to a ResultCallback. Construction registers the launcher with a
 * CallbackManager and a per-instance request id, and arranges for the CallbackManager to be
 * unregistered when the activity is destroyed. setCallback attaches FacebookLoginCallback, which
 * turns the SDK's cancel, error and success events into results. launchLogin either reports a
 * still-valid cached token at once or opens the login screen with the requested or default
 * permissions. setCallback must be called before launchLogin for any result to reach a listener.
 */
package login.facebook

import android.app.Activity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.ixtefen.sdk.android.login.facebook.model.FacebookLoginParams
import com.ixtefen.sdk.android.login.facebook.model.FacebookPermission
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.unwrap
import app.lifecycle.ActivityCallbacksRegistry
import result.ResultCallback
import result.ShareResult
import logging.LogUtils
import errors.ErrorFactory
import login.remote.LoginErrors
import login.remote.RemoteErrors
import java.util.UUID

/**
 * Registers the Facebook login activity result launcher and forwards login results to a [ResultCallback].
 */
internal class FacebookLoginLauncher(
    activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : ActivityResultCallback<CallbackManager.ActivityResultParameters> {
    companion object {
        /**
         * Used when the login params are not FacebookLoginParams or carry an empty permission set.
         */
        private val defaultPermissions = setOf(
            FacebookPermission.PROFILE,
            FacebookPermission.EMAIL,
            FacebookPermission.FRIENDS,
        )
    }

    /**
     * Maps each SDK outcome to one onResult call: cancel becomes USER_CANCELLED, an error becomes
     * LOGIN_FAILED with its message, and success becomes the current token.
     */
    class FacebookLoginCallback(private val callback: ResultCallback) : FacebookCallback<LoginResult> {
        override fun onCancel() {
            callback.onResult(ShareResult.Failure<Nothing>(ErrorFactory.create(LoginErrors.USER_CANCELLED, null)))
        }

        override fun onError(error: FacebookException) {
            // localizedMessage can be null, and an empty string keeps the log line and error text
            // non-null.
            val message = error.localizedMessage ?: ""
            LogUtils.error("FB login fail, exception: $message")
            callback.onResult(ShareResult.Failure<Nothing>(ErrorFactory.create(LoginErrors.LOGIN_FAILED, message)))
        }

        override fun onSuccess(result: LoginResult) {
            // The LoginResult argument is not read; the SDK's current token is checked instead. A
            // null token makes `token?.isExpired == false` false, so both null and expired tokens
            // report TOKEN_INVALID.
            val token = AccessToken.getCurrentAccessToken()
            if (token?.isExpired == false) {
                callback.onResult(ShareResult.Success(token))
            } else {
                callback.onResult(ShareResult.Failure<Nothing>(ErrorFactory.create(RemoteErrors.TOKEN_INVALID, null)))
            }
        }
    }

    private val loginManager = CallbackManager.Factory.create()
    private val requestId: String = UUID.randomUUID().toString()

    private var callback: ResultCallback? = null
    /**
     * AndroidX requires registerForActivityResult to run before the caller reaches STARTED, so
     * this launcher must be constructed early in the activity's lifecycle.
     */
    private val permissionLauncher: ActivityResultLauncher<Collection<String>> =
        activityResultCaller.registerForActivityResult(
            LoginManager.getInstance().createLogInActivityResultContract(loginManager, requestId),
            this,
        )

    init {
        // Unregisters the callback added in setCallback once the activity is destroyed, so
        // LoginManager stops holding this CallbackManager.
        ActivityCallbacksRegistry.onDestroyed(activity) {
            LoginManager.getInstance().unregisterCallback(loginManager)
        }
    }

    override fun onActivityResult(result: CallbackManager.ActivityResultParameters) {
        // Login results reach the callback registered in setCallback.
    }

    fun launchLogin(loginParams: LoginParams) {
        val token = AccessToken.getCurrentAccessToken()
        // A cached, unexpired token skips the login UI. If setCallback has not been called yet,
        // this result is dropped.
        if (token != null && !token.isExpired) {
            callback?.onResult(ShareResult.Success(token))
            return
        }
        val fbParams = loginParams.unwrap() as? FacebookLoginParams
        // Example: FacebookLoginParams with an empty set fails takeIf and falls back to PROFILE,
        // EMAIL and FRIENDS. The contract then receives their string values.
        val permissions = fbParams?.permissions?.takeIf { it.isNotEmpty() } ?: defaultPermissions
        permissionLauncher.launch(permissions.map { it.value })
    }

    fun setCallback(callback: ResultCallback) {
        this.callback = callback
        // The field set here serves only launchLogin's early return, while SDK outcomes reach the
        // callback wrapped in FacebookLoginCallback.
        LoginManager.getInstance().registerCallback(loginManager, FacebookLoginCallback(callback))
    }
}
