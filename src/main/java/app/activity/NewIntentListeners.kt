/*
 * Keeps new-intent listeners per activity in a weak map. add and remove change the list under the
 * object's lock, and dispatch hands an intent to every listener of that activity.
 */
package app.activity

import android.app.Activity
import android.content.Intent
import androidx.core.util.Consumer
import java.util.WeakHashMap

/**
 * New-intent listeners per activity (the pinned androidx.activity 1.3.1 has no
 * addOnNewIntentListener): the activity's onNewIntent calls [dispatch].
 */
object NewIntentListeners {
    private val listeners = WeakHashMap<Activity, MutableList<Consumer<Intent>>>()

    @Synchronized
    fun add(activity: Activity, listener: Consumer<Intent>) {
        // Adding the same listener twice makes it run twice; remove drops one occurrence.
        listeners.getOrPut(activity) { mutableListOf() }.add(listener)
    }

    @Synchronized
    fun remove(activity: Activity, listener: Consumer<Intent>) {
        listeners[activity]?.remove(listener)
    }

    @JvmStatic
    fun dispatch(activity: Activity, intent: Intent) {
        // Copies the list under the lock and calls listeners outside it, so a listener may add or
        // remove listeners during dispatch. An activity with no listeners returns at once.
        val current = synchronized(this) { listeners[activity]?.toList() } ?: return
        current.forEach { it.accept(intent) }
    }
}
