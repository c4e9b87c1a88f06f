/*
 * Answers questions about the host app and intents through the application context's
 * PackageManager.
 */
package sysinfo

import android.content.Intent
import android.content.pm.ResolveInfo
import core.AppContextHolder

/** The host app's own package facts. */
object IntentSupport {
    @JvmStatic
    fun versionName(): String {
        val ctx = AppContextHolder.context
        // A package without a version name gives an empty string.
        return ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    }

    @JvmStatic
    fun appName(): String {
        val ctx = AppContextHolder.context
        return ctx.applicationInfo.loadLabel(ctx.packageManager).toString()
    }

    /** The activities that answer [intent]. */
    @JvmStatic
    fun queryActivities(intent: Intent, flags: Int): List<ResolveInfo> =
        AppContextHolder.context.packageManager.queryIntentActivities(intent, flags)

    /**
     * Queries with flags 0, so default matching only; true when at least one activity resolves.
     */
    @JvmStatic
    fun canHandle(intent: Intent): Boolean = queryActivities(intent, 0).isNotEmpty()
}
