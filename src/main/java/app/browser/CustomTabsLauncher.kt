/*
 * Opens URLs in a Custom Tab and reports whether the user came back through a redirect into the
 * app or returned without one. launchUrl picks a browser package, launches it and moves a shared
 * state to resolved. bind must be called first so the lifecycle watcher and new-intent listener
 * can advance that state. A pause of the host while resolved means the tab is showing. A VIEW
 * intent with data while waiting reports success with its URL, and a resume while still waiting
 * reports cancellation.
 */
package app.browser

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.activity.ComponentActivity
import androidx.core.util.Consumer
import app.activity.NewIntentListeners
import errors.ErrorCodes
import errors.ErrorFactory
import app.lifecycle.ActivityCallbacksRegistry
import result.ResultCallback
import result.ShareResult
import sysinfo.IntentSupport
import app.util.ProxyHandler
import app.util.doOnDestroy
import java.lang.reflect.Proxy

class CustomTabsLauncher(private val activity: Activity){

    private var callback: CanceledListener? = null

    /**
     * A Success marks the launch resolved, so the next pause counts as the tab opening. A Failure
     * leaves the state canceled and goes straight to the listener's onResult.
     */
    fun launchUrl(url: String, builder: CustomTabsIntent.Builder? = createIntentBuilder()) {
        tryLaunch(url, builder?.build()).let {
            if (it is ShareResult.Success) state = STATE_RESOLVED
            if (it is ShareResult.Failure) {
                state = STATE_CANCELED
                callback?.onResult(it)
            }
        }
    }

    /**
     * Only ComponentActivity hosts get the intent and lifecycle hooks; with any other Activity the
     * listener is stored, but only launch failures reach it.
     */
    fun bind(listener: CanceledListener) {
        callback = listener
        (activity as? ComponentActivity)?.run {
            registerResultHandler(this)
            registerLifecycleCallbacks(this)
        }
    }

    /**
     * Uses the default Custom Tabs package or, failing that, the first browser exposing the Custom
     * Tabs service. If no package is found, or the launch throws ActivityNotFoundException, the
     * result is an ACTIVITY_NOT_FOUND failure. A null intent falls back to a builder with default
     * options.
     */
    fun tryLaunch(url: String, customTabsIntent: CustomTabsIntent?): ShareResult<Unit> = try {
        val packageName = CustomTabsClient.getPackageName(activity, null) ?: queryBrowserPackage(activity)
        if(packageName != null) {
            val intent = customTabsIntent ?: CustomTabsIntent.Builder().build()
            intent.intent.setPackage(packageName)
            intent.launchUrl(activity, Uri.parse(url))
            ShareResult.success()
        } else {
            ShareResult.Failure(ErrorFactory.create(ErrorCodes.ACTIVITY_NOT_FOUND, "No browser found"))
        }
    } catch (e: ActivityNotFoundException) {
        ShareResult.Failure(ErrorCodes.ACTIVITY_NOT_FOUND)
    }

    private fun createIntentBuilder() =
        CustomTabsIntent.Builder()
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setInstantAppsEnabled(false)
            .setUrlBarHidingEnabled(false)
            .setBackgroundInteractionEnabled(false)

    private fun registerLifecycleCallbacks(activity: ComponentActivity) {
        ActivityCallbacksRegistry.register(activity, ActivityLifecycleWatcher())
    }

    /**
     * The listener is removed when the activity is destroyed, so it does not outlive its host.
     */
    private fun registerResultHandler(activity: ComponentActivity) {
        val callback = createResultHandler()
        NewIntentListeners.add(activity, callback)
        activity.doOnDestroy {
            NewIntentListeners.remove(activity, callback)
        }
    }

    private fun createResultHandler(): Consumer<Intent> = Consumer { onResult(it) }

    /**
     * Acts only while waiting, that is, after a launch and a pause. Android delivers a new intent
     * before onResume, so a redirect arriving as a VIEW intent with data sets success before
     * onActivityResumed could report cancellation.
     */
    private fun onResult(intent: Intent) {
        if(state == STATE_WAITING) {
            val data = intent.data
            val action = intent.action
            if(Intent.ACTION_VIEW == action && data != null) {
                state = STATE_SUCCESS
                callback?.onResult(ShareResult.Success(data.toString()))
            }
        }
    }

    interface CanceledListener: ResultCallback {

        fun onCanceled()

    }

    // Callbacks not overridden here go to a proxy built on ProxyHandler
    private inner class ActivityLifecycleWatcher : Application.ActivityLifecycleCallbacks by (Proxy.newProxyInstance(
        Application.ActivityLifecycleCallbacks::class.java.classLoader,
        arrayOf<Class<*>>(Application.ActivityLifecycleCallbacks::class.java),
        ProxyHandler
    ) as Application.ActivityLifecycleCallbacks) {

        override fun onActivityPaused(activity: Activity) {
            if (state == STATE_RESOLVED) state = STATE_WAITING
        }

        override fun onActivityResumed(activity: Activity) {
            // apply runs on the call's nullable result, so the state becomes canceled even when no
            // listener is bound.
            if (state == STATE_WAITING) callback?.onCanceled().apply { state = STATE_CANCELED }
        }

    }

    companion object {

        /**
         * The launch state starts as STATE_CANCELED, so pauses, resumes and intents are ignored
         * until a launch succeeds. It lives in the companion, so every launcher shares one value.
         */
        private const val STATE_SUCCESS = 3
        private const val STATE_WAITING = 1
        private const val STATE_CANCELED = 2
        private const val STATE_RESOLVED = 0

        // Shared launch state: resolved -> waiting (paused) -> success or canceled
        private var state = STATE_CANCELED

        /**
         * Lists activities handling a browsable http VIEW intent and keeps the first whose package
         * also resolves the Custom Tabs service action. No match or any exception yields null.
         */
        private fun queryBrowserPackage(context: Context): String? = try {
            val resolved = context
                .packageManager
                .let { pm ->
                    Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null))
                        .let { intent ->
                            IntentSupport.queryActivities(intent, 0)
                                .firstOrNull {
                                    pm.resolveService(Intent().also { i ->
                                        i.setAction("android.support.customtabs.action.CustomTabsService")
                                    }.setPackage((it as ResolveInfo).activityInfo.packageName), 0) != null
                                } as ResolveInfo?
                        }?.activityInfo?.packageName
                }
            resolved
        } catch (e: Exception) {
            null
        }

        private fun findPackageNameOrDefault(context: Context) =
            CustomTabsClient.getPackageName(context, null) ?: queryBrowserPackage(context)

        /**
         * True when either the default Custom Tabs lookup or the service-based query finds a
         * browser package.
         */
        fun hasBrowser(context: Context) = findPackageNameOrDefault(context) != null

    }

}
