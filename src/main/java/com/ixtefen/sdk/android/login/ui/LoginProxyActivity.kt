package com.ixtefen.sdk.android.login.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import activityutils.BackPressCallbacks.BackPressCallback
import activityutils.DismissEvent
import activityutils.setDismissHandler
import core.BuildUtils.ShareVersionCheck
import errors.ErrorCodes
import errors.ErrorReason
import logging.LogUtils
import login.session.LoginPresenter
import login.remote.LoginErrors
import result.ResultCallback
import result.ShareResult
import app.activity.ResultFinisher
import auth.login.LoginActivityBase.LoginHost

/**
 * Hosts the login flow and returns its result to the caller.
 */
internal class LoginProxyActivity : AppCompatActivity(), LoginHost {

    private val presenter = LoginPresenter(this)

    /**
     * Finishes the activity with the login result, or as canceled when the flow is dismissed.
     */
    private val resultFinisher = ResultFinisher(this)

    private fun onLoginDismissed(event: DismissEvent){
        resultFinisher.finishCanceled()
    }

    /**
     * This is read from the intent on every access. The extra is absent or of another type when
     * null.
     */
    override val loginParams: LoginParams?
        get() = intent.run {
            if (ShareVersionCheck.apiLevel() >= 33) getParcelableExtra(EXTRA_LOGIN_PARAMS_KEY, LoginParams::class.java)
            else getParcelableExtra<Parcelable>(EXTRA_LOGIN_PARAMS_KEY) as? LoginParams
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is registered before the flow starts so back presses are handled from the
        // first frame.
        onBackPressedDispatcher.addCallback(BackPressCallback())
        setDismissHandler(
            onDismiss = ::onLoginDismissed
        )
        val loginParams = loginParams
        // Recreation restores the presenter even if params are null. On first creation without
        // params, nothing is started.
        if(savedInstanceState != null) presenter.restore(loginParams)
        else if(loginParams != null) presenter.start(loginParams)
    }

    override fun onResult(result: ShareResult<*>) {
        LogUtils.debug("Auth complete")
        val intent = Intent().apply {
            when(result){
                is ShareResult.Success -> putExtra(RESULT_TOKEN_KEY, result.value as AuthToken)
                is ShareResult.Failure -> putExtra(RESULT_ERROR, result.error)
            }
        }
        // A failure is sent as RESULT_CANCELED with its reason under RESULT_ERROR. parseResult
        // reads RESULT_ERROR only when the code is not RESULT_OK.
        resultFinisher.finishWithResult(ActivityResult(if(result is ShareResult.Failure) RESULT_CANCELED else RESULT_OK, intent))
    }

    companion object LoginProxyLauncher {

        private const val EXTRA_LOGIN_PARAMS_KEY = "EXTRA_LOGIN_PARAMS_KEY"
        private const val RESULT_ERROR = "RESULT_ERROR"
        private const val RESULT_TOKEN_KEY = "RESULT_TOKEN_KEY"

        private fun parseResult(callback: ResultCallback, result: ActivityResult) {
            // RESULT_OK without a token becomes a MISSING_TOKEN failure. Any other code without an
            // error extra, such as a dismissal with no data, becomes ErrorCodes.unknown.
            val callbackResult: ShareResult<AuthToken> = if (result.resultCode == RESULT_OK) {
                val successResult = result.data?.run {
                    if (ShareVersionCheck.apiLevel() >= 33) getSerializableExtra(RESULT_TOKEN_KEY, AuthToken::class.java)
                    else getSerializableExtra(RESULT_TOKEN_KEY) as? AuthToken
                }
                if (successResult != null) ShareResult.Success(successResult)
                else ShareResult.Failure(LoginErrors.MISSING_TOKEN)
            } else {
                val errorResult = result.data?.run {
                    if (ShareVersionCheck.apiLevel() >= 33) getSerializableExtra(RESULT_ERROR, ErrorReason::class.java)
                    else getSerializableExtra(RESULT_ERROR) as? ErrorReason
                } ?: ErrorCodes.UNKNOWN_ERROR
                ShareResult.Failure(errorResult)
            }
            callback.onResult(callbackResult)
        }

        /**
         * Starts the login flow. If it can not be launched, the failure is reported to [callback] right away.
         */
        fun startLogin(context: Activity, loginParams: LoginParams, callback: ResultCallback) {
            val intent = Intent(context, LoginProxyActivity::class.java).apply {
                putExtra(EXTRA_LOGIN_PARAMS_KEY, loginParams)
            }
            // Failures from launch are reported right away. Results from the flow arrive later
            // through parseResult.
            val flowResult = ResultFinisher.launch(context, intent) { result -> parseResult(callback, result) }
            if(flowResult is ShareResult.Failure)
                callback.onResult(flowResult)
        }
    }

}
