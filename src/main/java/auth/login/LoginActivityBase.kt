/*
 * Casts the activity to LoginHost once; callback and loginParams come from that host and are null
 * when the activity is not a LoginHost.
 */
package auth.login

import android.app.Activity
import com.ixtefen.sdk.android.login.model.LoginParams
import result.ResultCallback

abstract class LoginActivityBase(activity: Activity) : LoginHandler {

    private val loginHost = activity as? LoginHost

    protected val callback: ResultCallback? = loginHost

    protected val loginParams get() = loginHost?.loginParams

    interface LoginHost : ResultCallback {
        val loginParams: LoginParams?
    }
}
