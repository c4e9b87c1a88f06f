package com.ixtefen.sdk.android.analytics.sentry

import android.content.Context
import com.ixtefen.sdk.android.MSDKInitializer
import core.HttpClient
import core.ListenerRegistry
import core.LoginInfo
import platform.PlatformName
import io.sentry.Breadcrumb
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.fragment.FragmentLifecycleIntegration
import app.AppContextHolder
import app.BuildUtils
import listener.SentryListener
import privacy.PrivacyPolicyManager
import privacy.PrivacyPolicyUtils
import startup.SdkComponent
import appinfo.AppIdProvider
import appinfo.IntentSupport

/**
 * Startup component; MSDKInitializer is listed as its only dependency.
 */
class SentryInitializer : SdkComponent<Unit> {
    override val dependencies: List<Class<out SdkComponent<*>>>
        get() = listOf(MSDKInitializer::class.java)

    override fun init(context: Context) {
        initialize(context)
    }

    fun initialize(context: Context) {
        // Sentry is started only inside runWithPolicy, so PrivacyPolicyManager decides whether and
        // when initSentry runs.
        PrivacyPolicyUtils.runWithPolicy(PrivacyPolicyManager) { initSentry(context) }
    }

    private fun initSentry(context: Context) {
        SentryAndroid.init(context) { options -> configureOptions(options) }
        // Registered only after SentryAndroid.init returns, so there is no listener when the
        // policy block never runs.
        ListenerRegistry.register(SentryListener())
    }

    private fun configureOptions(options: SentryAndroidOptions) {
        // Read once so the value passed to S0 and the environment name given to g1 always agree.
        val isDebug = BuildUtils.isDebug()
        options.apply {
            W0("https://SENTRY_PUBLIC_KEY@sentry.example/2")
            S0(isDebug)
            // For example, sdkVersion "5.0.1" gives "MSDK_5.0.1".
            U0("MSDK_${AppContextHolder.sdkVersion()}")
            g1(if (isDebug) "debug" else "release")
            X1(true)
            Y1(false)
            a2(false)
            b2(false)
            c2(true)
            G1(true)
            j2(false)
        }
        registerEventProcessor(options)
        addFragmentIntegration(options)
    }

    // Attaches login state, environment and app details to every event.
    private fun registerEventProcessor(options: SentryAndroidOptions) {
        // The same event is always returned, so nothing is dropped here; setBreadcrumbs replaces
        // the list with these four.
        options.P0 { event, _ ->
            val loginInfo = HttpClient.get(LoginInfo::class)
            // loginInfo is null before login, and the ?. calls then put the text "null" into the
            // messages.
            val loginPlatform = PlatformName.fromId(loginInfo?.loginPlatform())
            event.setBreadcrumbs(
                listOf(
                    createBreadcrumb("auth", "openID: ${loginInfo?.openId()}"),
                    createBreadcrumb("auth", "loginPlatform: $loginPlatform"),
                    createBreadcrumb("auth", "loginPlatformAppInstalled: ${loginInfo?.isLoginPlatformAppInstalled()}"),
                    createBreadcrumb("msdk", "Env: ${AppContextHolder.config().apiEnvironment().name}")
                )
            )

            // These values are read again for every event rather than cached at init.
            event.e0(
                mapOf(
                    "appID" to AppIdProvider.appId(),
                    "appVersion" to IntentSupport.version(),
                    "appName" to IntentSupport.name()
                )
            )
            event
        }
    }

    private fun addFragmentIntegration(options: SentryAndroidOptions) {
        options.addIntegration(
            FragmentLifecycleIntegration(
                AppContextHolder.application(),
                true,
                true
            )
        )
    }

    /**
     * Every breadcrumb built here has INFO level.
     */
    private fun createBreadcrumb(category: String, message: String): Breadcrumb = Breadcrumb().apply {
        h(category)
        k(message)
        setLevel(SentryLevel.INFO)
    }
}
