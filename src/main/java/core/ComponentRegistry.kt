/*
 * The copy-on-write list allows adds from any thread; a component added twice is kept twice.
 */
package core

import java.util.concurrent.CopyOnWriteArrayList

/** SDK components that modules register at startup. */
object ComponentRegistry {
    private val components = CopyOnWriteArrayList<Any>()

    fun add(component: Any) {
        components.add(component)
    }
}
