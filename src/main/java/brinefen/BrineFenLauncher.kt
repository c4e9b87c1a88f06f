package brinefen

import android.app.Activity
import com.ixtefen.sdk.android.login.b_2
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.ui.model.BrineFenParams
import common.LoginTheme
import core.ShareResult
import callback.ResultListener

class BrineFenLauncher(
    private val activity: Activity
) {
    private var listener: ResultListener? = null

    /**
     * Also hands the listener to a dialog that is already showing.
     */
    fun start(listener: ResultListener) {
        this.listener = listener
        BrineFenDialog.attachListener(activity, listener)
    }

    fun launch(
        theme: LoginTheme,
        loginParams: BrineFenParams
    ) {
        // The callback result must be non-null.
        b_2.c(activity) { result ->
            handleResult(loginParams, theme, result!!)
        }
    }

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
