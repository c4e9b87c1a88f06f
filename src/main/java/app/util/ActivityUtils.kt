/*
 * Lifecycle helpers for activities: a back-press handler bound to the activity's lifecycle, a
 * one-shot destroy hook, and an InvocationHandler for do-nothing dynamic proxies.
 */
package app.util

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.reflect.InvocationHandler

/**
 * Handles back presses until the returned callback is removed.
 */
fun ComponentActivity.addOnBackPressed(onBack: () -> Unit): OnBackPressedCallback =
    object : OnBackPressedCallback(true) {
        // The activity is registered as the LifecycleOwner. The dispatcher therefore uses this
        // callback only while the activity is at least started, and drops it when the activity is
        // destroyed.
        override fun handleOnBackPressed() = onBack()
    }.also { onBackPressedDispatcher.addCallback(this, it) }

fun LifecycleOwner.doOnDestroy(block: () -> Unit) {
    // The observer is never removed. It runs block when ON_DESTROY arrives, and ignores every
    // other event.
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) block()
    })
}

/**
 * Answers every proxied call with nothing (for interfaces whose methods all return void).
 */
object ProxyHandler : InvocationHandler {
    /**
     * equals and hashCode are identity-based, so a proxy equals only itself and stays consistent
     * with its hash. toString gives a readable label.
     */
    override fun invoke(proxy: Any, method: java.lang.reflect.Method, args: Array<out Any?>?): Any? = when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "ProxyHandler@" + System.identityHashCode(proxy)
        else -> null
    }
}
