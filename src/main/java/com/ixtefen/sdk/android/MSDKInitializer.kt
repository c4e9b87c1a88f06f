/*
 * Runs SDK setup as an androidx.startup Initializer, where create simply forwards to initialize.
 * initialize first calls the inherited JsInterfaceComponent setup. It then stores the Application
 * and registers ActivityTracker for activity lifecycle callbacks. Last, it registers the service
 * configs for the common, shop and push modules in ModuleRegistry.
 */
package com.ixtefen.sdk.android

import android.app.Application
import android.content.Context
import core.AppContextHolder
import com.ixtefen.sdk.android.component.JsInterfaceComponent
import com.ixtefen.sdk.android.jsInterface.MSDKJsInterface
import com.ixtefen.sdk.android.jsInterface.WebViewJsInterface
import config.DefaultConfig
import config.DomainConfig
import config.PushConfig
import kotlin.reflect.KClass
import lifecycle.ActivityTracker
import app.network.call.ModuleRegistry
import app.network.call.ModuleType
import androidx.startup.Initializer

class MSDKInitializer : JsInterfaceComponent, Initializer<Unit> {

    override val jsInterfaces: Set<KClass<*>> = setOf(MSDKJsInterface::class, WebViewJsInterface::class)

    /**
     * An empty list means App Startup does not wait for any other initializer before running this
     * one.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    override fun create(context: Context) {
        initialize(context)
    }

    override fun initialize(context: Context) {
        super.initialize(context)
        // Throws ClassCastException if the application context is not an Application instance.
        val application = context.applicationContext as Application
        AppContextHolder.initialize(application)
        application.registerActivityLifecycleCallbacks(ActivityTracker)
        // Register the service configuration of each SDK module
        ModuleRegistry.register(ModuleType.COMMON, DefaultConfig())
        ModuleRegistry.register(
            ModuleType.MSHOP,
            DomainConfig("shop.primary.example", "shop.secondary.example", false)
        )
        // The push module gets its test domain as the first argument and a separate release
        // DomainConfig with isTest set to false.
        ModuleRegistry.register(
            ModuleType.PUSH,
            PushConfig(
                "testpush.service.example",
                releaseDomain = DomainConfig("push.service.example", isTest = false)
            )
        )
    }

    companion object
}
