package login.session

import android.app.Activity
import logging.LogUtils
import auth.login.LoginProvider
import auth.login.LoginProviderLocator
import kotlinx.coroutines.CancellationException
import webview.WebViewSettings

class AuthorizationRevoker(private val activity: Activity) {

    /**
     * Clears the web view settings, then runs [verifyAuthorization] on every
     * login provider (or only on the one for [providerId], if it is not 0 and found).
     * Returns true only if every provider call returned true.
     */
    suspend fun unAuthorize(providerId: Int = 0): Boolean {
        WebViewSettings.clearAll()
        // A lookup failure returns false without asking any provider, after web view settings are
        // already cleared.
        val providers = try {
            providerId.takeIf { it != 0 }
                ?.let { LoginProviderLocator.findProvider(activity, it) }
                ?.let { listOf(it) }
                ?: LoginProviderLocator.getProviders(activity).filterNotNull().toList()
        } catch (e: Throwable) {
            return false
        }

        // Every provider is called, even after one returns false.
        val results = providers.map { provider -> verifyAuthorization(provider) }
        val allUnauthorized = results.all { it }
        LogUtils.info("unAuthorize result: $allUnauthorized")
        return allUnauthorized
    }

    private suspend fun verifyAuthorization(provider: LoginProvider): Boolean = try {
        provider.isAuthorized()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        LogUtils.error(e)
        false
    }
}
