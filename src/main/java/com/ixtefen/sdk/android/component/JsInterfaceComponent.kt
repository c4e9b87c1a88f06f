/*
 * Modules list classes to register as JavaScript interfaces; initialize is a no-op unless an
 * implementer overrides it.
 */
package com.ixtefen.sdk.android.component

import android.content.Context
import kotlin.reflect.KClass

/** A component that brings JavaScript interface classes for the SDK's web views. */
interface JsInterfaceComponent {
    val jsInterfaces: Set<KClass<*>>

    fun initialize(context: Context) {}
}
