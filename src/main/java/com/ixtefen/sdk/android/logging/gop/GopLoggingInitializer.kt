/*
 * Hooks GOP logging into app startup through androidx.startup. create passes the context to
 * initLogging, which sets GopLogSink as the LogUtils sink. It then registers the GOP_LOGGING
 * module with a test domain and a release domain, and sets the log requirements and upload paths.
 */
package com.ixtefen.sdk.android.logging.gop

import android.content.Context
import registry.ApiPaths
import app.network.call.ModuleRegistry
import app.network.call.ModuleType
import com.ixtefen.sdk.android.MSDKInitializer
import logging.LogUtils
import sink.GopLogSink
import config.DomainConfig
import config.PushConfig
import androidx.startup.Initializer

class GopLoggingInitializer : Initializer<Unit> {
    /**
     * androidx.startup initializes MSDKInitializer before it calls create here, so that setup is
     * complete when initLogging runs.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(MSDKInitializer::class.java)

    override fun create(context: Context) {
        initLogging(context)
    }

    /**
     * Registers the logging module and its endpoints.
     */
    fun initLogging(context: Context) {
        LogUtils.setSink(GopLogSink)
        ModuleRegistry.register(
            ModuleType.GOP_LOGGING,
            PushConfig(
                baseDomain = "tracker-test.example",
                releaseDomain = DomainConfig("tracker.example")
            )
        )
        ApiPaths.setPaths(
            config = "/api/msdk/v2/info/log/requirements",
            upload = "/api/log/msdk_report"
        )
    }

    companion object
}
