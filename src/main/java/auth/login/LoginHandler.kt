/*
 * Entry point that starts a platform login with the caller's login parameters.
 */
package auth.login

import com.ixtefen.sdk.android.login.model.LoginParams

interface LoginHandler {
    fun login(loginParams: LoginParams)
}
