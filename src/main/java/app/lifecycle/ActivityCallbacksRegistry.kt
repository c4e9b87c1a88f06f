/*
 * Scopes the application's lifecycle callbacks, which fire for every activity, to one activity.
 * register wraps the given callbacks in a filter that passes on only that activity's events, and
 * the filter removes itself after passing on the destruction. onDestroyed builds on register to
 * run code once the activity is destroyed. Both return a function that unregisters early.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Lifecycle callbacks for one activity only; they are dropped once it is destroyed.
 */
object ActivityCallbacksRegistry {

    /**
     * Must be called before the activity is destroyed. Otherwise the filter never sees the
     * destruction and stays registered until the returned function runs.
     */
    fun register(activity: Activity, callbacks: Application.ActivityLifecycleCallbacks): () -> Unit {
        // The application is taken once, so the filter can unregister itself without going back
        // through the activity.
        val app = activity.application
        val filtered = object : Application.ActivityLifecycleCallbacks {
            // Comparison is by identity, so a re-created instance of the same activity class
            // counts as a different activity and gets no events.
            override fun onActivityCreated(a: Activity, state: Bundle?) { if (a === activity) callbacks.onActivityCreated(a, state) }
            override fun onActivityStarted(a: Activity) { if (a === activity) callbacks.onActivityStarted(a) }
            override fun onActivityResumed(a: Activity) { if (a === activity) callbacks.onActivityResumed(a) }
            override fun onActivityPaused(a: Activity) { if (a === activity) callbacks.onActivityPaused(a) }
            override fun onActivityStopped(a: Activity) { if (a === activity) callbacks.onActivityStopped(a) }
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) { if (a === activity) callbacks.onActivitySaveInstanceState(a, state) }
            override fun onActivityDestroyed(a: Activity) {
                if (a !== activity) return
                // The callback runs first, then the filter removes itself, so the destroy callback
                // fires at most once.
                callbacks.onActivityDestroyed(a)
                app.unregisterActivityLifecycleCallbacks(this)
            }
        }
        app.registerActivityLifecycleCallbacks(filtered)
        return { app.unregisterActivityLifecycleCallbacks(filtered) }
    }

    fun onDestroyed(activity: Activity, block: (Activity) -> Unit): () -> Unit =
        register(activity, object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, state: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
            override fun onActivityDestroyed(a: Activity) = block(a)
        })
}
