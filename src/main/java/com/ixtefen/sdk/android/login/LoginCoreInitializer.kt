/*
 * At app startup, once MSDKInitializer has run, this wires login support into shared registries:
 * the OAuth API, a token factory, an account provider, the OAuth module and a logout helper. The
 * token factory turns SessionProvider's current token result into a LoginInfo when asked, and
 * gives null when that result is a failure. The account provider answers only while the login
 * platform is 4, parsing the stored access token value as an unsigned number.
 */
package com.ixtefen.sdk.android.login

import account.AccountStore
import android.content.Context
import com.ixtefen.sdk.android.MSDKInitializer
import com.ixtefen.sdk.android.login.model.AuthToken
import core.TokenRegistry
import core.LoginInfo
import core.ApiCallHelper
import core.ComponentRegistry
import app.network.call.ModuleRegistry
import app.network.call.ModuleType
import androidx.startup.Initializer
import portal.PlatformRegistry
import provider.AccessTokenProvider
import provider.LogoutHelper
import login.remote.OAuthApi
import remote.OAuthModule
import result.ShareResult
import session.SessionProvider
import kotlin.reflect.KClass

internal class LoginCoreInitializer : Initializer<Unit> {

    /**
     * androidx.startup runs MSDKInitializer's create before this one.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(MSDKInitializer::class.java)

    override fun create(context: Context) = setup(context)

    private fun setup(context: Context) {
        ApiCallHelper.install(OAuthApi)
        TokenRegistry.setTokenFactory(TokenBuilder())
        AccountStore.setProvider(AccountProvider)
        ModuleRegistry.register(ModuleType.OAUTH, OAuthModule())
        ComponentRegistry.add(LogoutHelper())
    }

    internal class TokenBuilder : TokenRegistry.TokenFactory {
        override val tokenClass: KClass<LoginInfo>
            get() = LoginInfo::class

        override fun build(): LoginInfo? {
            return when (val shareResult = SessionProvider.getTokenResult()) {
                is ShareResult.Success -> {
                    val nullSafeToken = shareResult.data as AuthToken
                    val loginPlatform = LoginManager.getLoginPlatform()
                    // A missing openId becomes an empty string; portalId is looked up from the
                    // same platform value.
                    LoginInfo(
                        openId = nullSafeToken.openId ?: "",
                        token = nullSafeToken.accessToken,
                        loginPlatform = loginPlatform,
                        portalId = PlatformRegistry.portalIdOf(loginPlatform),
                    )
                }
                is ShareResult.Failure -> null
            }
        }
    }
}

private object AccountProvider : AccountStore.Provider {
    override fun getAccountInfo(): ULong? {
        // getLoginPlatform gives 0 when there is no token, so in that case this returns null.
        return if (LoginManager.getLoginPlatform() == 4) {
            // toULongOrNull gives null for text that is not a plain non-negative number. For
            // example, "42" gives 42 and "-5" gives null.
            AccessTokenProvider().readValue().toULongOrNull()
        } else {
            null
        }
    }
}
