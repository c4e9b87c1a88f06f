/*
 * Gives any activity a coroutine scope that ends with it. A LifecycleOwner uses its
 * lifecycleScope. Any other activity gets a main-thread scope, kept in a weak map and cancelled
 * from a destroy callback.
 */
package app.activity

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.lifecycle.ActivityCallbacksRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import java.util.WeakHashMap

/**
 * Weak keys keep the map from holding an activity alive. All access synchronizes on the map
 * itself.
 */
private val plainScopes = WeakHashMap<Activity, CoroutineScope>()

/**
 * The activity's coroutine scope, cancelled when it is destroyed.
 */
fun Activity.scopeOf(): CoroutineScope = (this as? LifecycleOwner)?.lifecycleScope
    ?: synchronized(plainScopes) {
        // getOrPut runs under the lock, so each activity gets one scope and one destroy hook, even
        // when first calls happen concurrently.
        plainScopes.getOrPut(this) {
            MainScope().also { scope ->
                ActivityCallbacksRegistry.onDestroyed(this) {
                    // The entry is removed before cancelling, so the map no longer hands out the
                    // cancelled scope.
                    synchronized(plainScopes) { plainScopes.remove(this) }
                    scope.cancel()
                }
            }
        }
    }
