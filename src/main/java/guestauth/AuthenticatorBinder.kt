/*
 * Answers AccountManager for the guest account type. Every operation except the token lookup and
 * the feature check returns an error bundle with ERROR_CODE_UNSUPPORTED_OPERATION. getAuthToken
 * returns the stored access token at once in its result bundle, with no prompt, and hasFeatures
 * always reports false.
 */
package guestauth

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle

/**
 * The account authenticator of the guest account type. Guest accounts are made by the guest login,
 * not through the system's account settings, so adding or confirming one there is not supported;
 * a token asked for is the guest's stored access token.
 */
class AuthenticatorBinder(context: Context) : AbstractAccountAuthenticator(context) {

    /**
     * A bundle carrying KEY_ERROR_CODE and KEY_ERROR_MESSAGE is how AccountManager passes a
     * failure back to the requesting app.
     */
    private fun unsupported() = Bundle().apply {
        putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION)
        putString(AccountManager.KEY_ERROR_MESSAGE, "Guest accounts are managed by the game")
    }

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle = unsupported()

    override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
                            requiredFeatures: Array<out String>?, options: Bundle?): Bundle = unsupported()

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle = unsupported()

    override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account, authTokenType: String?, options: Bundle?): Bundle {
        // With no stored token there is nothing to return, so the same unsupported error is
        // reported. The token is neither checked nor refreshed here.
        val token = provider.AccessTokenProvider().getAccessToken() ?: return unsupported()
        return Bundle().apply {
            // The name and type echo the account that was asked for, next to the token, as
            // AccountManager's token result carries them.
            putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
            putString(AccountManager.KEY_AUTHTOKEN, token)
        }
    }

    override fun getAuthTokenLabel(authTokenType: String?): String = "Guest"

    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle = unsupported()

    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle =
        Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }
}
