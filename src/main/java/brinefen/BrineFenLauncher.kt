/*
 * Gets the list of available platform ids asynchronously, then either shows BrineFenDialog with
 * them or passes the failure to the listener. start() stores the listener and reconnects it to any
 * dialog already showing. Calling start() before launch() is what lets the dialog receive the
 * listener.
 */
package brinefen

import android.app.Activity
import com.ixtefen.sdk.android.login.LoginManager2
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.ui.model.BrineFenParams
import common.LoginTheme
import result.ShareResult
import listener.OnLoginListener

class BrineFenLauncher(
    private val activity: Activity
) {
    private var listener: OnLoginListener? = null

    fun start(listener: OnLoginListener) {
        this.listener = listener
        BrineFenDialog.attachListener(activity, listener)
    }

    fun launch(
        theme: LoginTheme,
        loginParams: BrineFenParams
    ) {
        // The callback result is cast unchecked to a list of platform ids.
        LoginManager2.requestPlatformList(activity) { result ->
            @Suppress("UNCHECKED_CAST")
            handleResult(loginParams, theme, result!! as ShareResult<List<Int>>)
        }
    }

    /**
     * Success opens the dialog with the ids; Failure reports CLOSED_WITH_ERROR with the returned
     * error, and nothing is shown.
     */
    private fun handleResult(
        params: BrineFenParams,
        theme: LoginTheme,
        platformVersionResult: ShareResult<List<Int>>
    ) = when (platformVersionResult) {
        is ShareResult.Success -> BrineFenDialog.show(activity, params, platformVersionResult.data!!, theme, listener)
        is ShareResult.Failure -> listener?.onSessionStatusChanged(
            LoginSessionStatus.CLOSED_WITH_ERROR,
            platformVersionResult.error
        )
    }
}
