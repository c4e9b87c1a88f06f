/*
 * register skips a listener already present by equals, and unregistering an unknown one does
 * nothing. listenersOf returns a new list of the matching listeners, in registration order.
 */
package core

import java.util.concurrent.CopyOnWriteArrayList

/** Listeners that SDK parts register for events other parts raise (e.g. logging.LogListener). */
object ListenerRegistry {
    private val listeners = CopyOnWriteArrayList<Any>()

    @JvmStatic
    fun register(listener: Any) {
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun unregister(listener: Any) {
        listeners.remove(listener)
    }

    @JvmStatic
    fun <T> listenersOf(type: Class<T>): List<T> = listeners.filterIsInstance(type)
}
