/*
 * Finds login components for a platform type among the plugins that support it, returning the
 * first non-null object any component creates, so plugin order decides which one wins.
 * getProviders instead asks every plugin for one provider per platform type it supports.
 */
package auth.login

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import login.session.LoginComponent
import plugin.PluginInstaller

object LoginProviderLocator {

    fun findHandler(activity: Activity, platformType: Int): LoginRefresher? =
        PluginInstaller.pluginsSupporting(platformType, LoginComponent::class)
            .firstNotNullOfOrNull { component -> component.createRefresher(platformType, activity) }

    fun findProvider(activity: Activity, platformType: Int): LoginProvider? =
        PluginInstaller.pluginsSupporting(platformType, LoginComponent::class)
            .firstNotNullOfOrNull { component -> component.createProvider(platformType, activity) }

    fun findActivityHandler(activity: Activity, activityResultCaller: ActivityResultCaller, platformType: Int): LoginActivityBase? =
        PluginInstaller.pluginsSupporting(platformType, LoginComponent::class)
            .firstNotNullOfOrNull { component -> component.createActivityHandler(platformType, activity, activityResultCaller) }

    /**
     * Null entries are kept, so a component that declines a type still adds a null element, and
     * providers are created lazily only as the sequence is iterated.
     */
    fun getProviders(activity: Activity): Sequence<LoginProvider?> =
        PluginInstaller.allPlugins(LoginComponent::class)
            .flatMap { component -> component.supportedPlatformTypes().asSequence()
                .map { type -> component.createProvider(type, activity) } }
}
