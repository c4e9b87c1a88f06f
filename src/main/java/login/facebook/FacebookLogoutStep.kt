package login.facebook

import auth.login.LogoutStep
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager

/**
 * Logs the user out of Facebook through [LoginManager] during logout.
 */
class FacebookLogoutStep : LogoutStep {
    override suspend fun execute(): Boolean {
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut()
        }
        // Reports success whether or not a logout was performed.
        return true
    }
}
