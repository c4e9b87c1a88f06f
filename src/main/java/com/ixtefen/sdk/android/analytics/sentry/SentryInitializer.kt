/*
 * Sets up Sentry crash, ANR and frame reporting as an androidx.startup initializer. create only
 * forwards to initialize, which hands the Sentry setup to PrivacyPolicyUtils.runWithPolicy as a
 * lambda, so setup happens only when that lambda is invoked. SentryAndroid.init is given
 * configureOptions, and a SentryListener is registered after init returns. configureOptions sets
 * the debug flag and environment from the build type, chooses which breadcrumbs and tracing are
 * on, installs a beforeSend hook that adds login and app details, and adds the fragment lifecycle
 * integration.
 */
package com.ixtefen.sdk.android.analytics.sentry

import android.content.Context
import com.ixtefen.sdk.android.MSDKInitializer
import core.TokenRegistry
import core.ListenerRegistry
import core.LoginInfo
import platform.PlatformName
import io.sentry.Breadcrumb
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.fragment.FragmentLifecycleIntegration
import core.AppContextHolder
import core.BuildUtils
import listener.SentryListener
import privacy.PrivacyPolicyManager
import privacy.PrivacyPolicyUtils
import androidx.startup.Initializer
import config.AppIdProvider
import sysinfo.IntentSupport

class SentryInitializer : Initializer<Unit> {
    /**
     * Listing MSDKInitializer makes androidx.startup run it before create is called here.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(MSDKInitializer::class.java)

    override fun create(context: Context) {
        initialize(context)
    }

    /**
     * Public, so callers can start Sentry directly as well as through androidx.startup.
     */
    fun initialize(context: Context) {
        PrivacyPolicyUtils.runWithPolicy(PrivacyPolicyManager) { initSentry(context) }
    }

    private fun initSentry(context: Context) {
        SentryAndroid.init(context) { options -> configureOptions(options) }
        // Registered only after SentryAndroid.init has returned, so Sentry is configured before
        // the listener is added.
        ListenerRegistry.register(SentryListener())
    }

    private fun configureOptions(options: SentryAndroidOptions) {
        // Read once so the debug flag and the environment name always agree.
        val isDebug = BuildUtils.isDebug()
        options.apply {
            dsn = "https://SENTRY_PUBLIC_KEY@sentry.example/2"
            setDebug(isDebug)
            // dist is a fixed prefix plus the SDK version: for example, version 1.2.0 gives
            // MSDK_1.2.0.
            dist = "MSDK_${AppContextHolder.sdkVersion()}"
            environment = if (isDebug) "debug" else "release"
            isEnableActivityLifecycleBreadcrumbs = true
            isEnableAppComponentBreadcrumbs = false
            isEnableAppLifecycleBreadcrumbs = false
            isEnableAutoActivityLifecycleTracing = false
            isEnableFramesTracking = true
            isAnrEnabled = true
            isEnableSystemEventBreadcrumbs = false
        }
        registerEventProcessor(options)
        addFragmentIntegration(options)
    }

    // Attaches login state, environment and app details to every event.
    private fun registerEventProcessor(options: SentryAndroidOptions) {
        // The same event is always returned, so nothing is dropped here; these four are appended
        // to the breadcrumbs already collected.
        options.setBeforeSend { event, _ ->
            val loginInfo = TokenRegistry.get(LoginInfo::class)
            // When no LoginInfo is registered, loginInfo is null, and every loginInfo?. call below
            // yields null, which the templates print as the text null.
            val loginPlatform = PlatformName.fromId(loginInfo?.loginPlatform())
            event.setBreadcrumbs(
                (event.breadcrumbs ?: emptyList<Breadcrumb>()) + listOf(
                    createBreadcrumb("auth", "openID: ${loginInfo?.openId()}"),
                    createBreadcrumb("auth", "loginPlatform: $loginPlatform"),
                    createBreadcrumb("auth", "loginPlatformAppInstalled: ${loginInfo?.isLoginPlatformAppInstalled()}"),
                    createBreadcrumb("msdk", "Env: ${AppContextHolder.config.environment.name}")
                )
            )

            // These three tags are computed again on each send, so they hold the app values at the
            // time the event goes out.
            event.setTags(
                mapOf(
                    "appID" to AppIdProvider.getAppId(),
                    "appVersion" to IntentSupport.versionName(),
                    "appName" to IntentSupport.appName()
                )
            )
            event
        }
    }

    private fun addFragmentIntegration(options: SentryAndroidOptions) {
        // The two true arguments turn on fragment lifecycle breadcrumbs and automatic fragment
        // lifecycle tracing. The application comes from AppContextHolder, not from the Context
        // passed to init.
        options.addIntegration(
            FragmentLifecycleIntegration(
                AppContextHolder.application(),
                true,
                true
            )
        )
    }

    /**
     * All breadcrumbs built here use INFO level, so the added auth and msdk entries share one
     * severity.
     */
    private fun createBreadcrumb(category: String, message: String): Breadcrumb = Breadcrumb().apply {
        setCategory(category)
        setMessage(message)
        setLevel(SentryLevel.INFO)
    }
}
