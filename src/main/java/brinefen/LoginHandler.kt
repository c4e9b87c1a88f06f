/*
 * Implements the base login entry by opening a LoginDialog, which needs a ComponentActivity for
 * its ViewModel store and lifecycle. Any other activity gets an immediate Failure with
 * UNSUPPORTED_ACTIVITY and no dialog. The dialog's result goes to the base callback unchanged, and
 * a cancel turns into a Failure carrying USER_CANCELLED.
 */
package brinefen

import android.app.Activity
import androidx.activity.ComponentActivity
import auth.login.LoginActivityBase
import app.activity.scopeOf
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import errors.ErrorFactory
import login.remote.LoginErrors
import kotlinx.coroutines.CoroutineScope
import result.ShareResult

internal class LoginHandler(
    private val activity: Activity,
) : LoginActivityBase(activity), CoroutineScope by activity.scopeOf() {
    @Suppress("USELESS_CAST")
    override fun login(loginParams: LoginParams) {
        val activityResult = when (activity) {
            is ComponentActivity -> ShareResult.Success(activity as ComponentActivity)
            else -> {
                val error = ErrorFactory.create(
                    LoginErrors.UNSUPPORTED_ACTIVITY,
                    "The activity ${activity::class.simpleName} must be inherited from ${ComponentActivity::class.simpleName}",
                )
                ShareResult.Failure(error)
            }
        }

        when (activityResult) {
            is ShareResult.Failure -> {
                callback?.onResult(activityResult)
            }
            is ShareResult.Success -> {
                val loginDialog = LoginDialog(activityResult.value).setListener(object : LoginDialog.LoginListener {
                    // let { } drops the nullable result of the safe call so the override returns
                    // Unit; with no callback set, nothing is reported.
                    override fun onResult(result: ShareResult<AuthToken>) =
                        callback?.onResult(result).let { }

                    override fun onCancel() = callback?.onResult(
                        ShareResult.Failure<AuthToken>(ErrorFactory.create(LoginErrors.USER_CANCELLED, null)),
                    ).let { }
                })
                loginDialog.showDialog()
            }
        }
    }
}
