package sysinfo

import core.AppContextHolder

/** The host app's own package facts. */
object IntentSupport {
    @JvmStatic
    fun versionName(): String {
        val ctx = AppContextHolder.context
        return ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    }

    @JvmStatic
    fun appName(): String {
        val ctx = AppContextHolder.context
        return ctx.applicationInfo.loadLabel(ctx.packageManager).toString()
    }
}
