/*
 * Finds implementations of a plugin type through ServiceLoader and returns them as a lazy
 * sequence.
 */
package plugin

import java.util.ServiceLoader
import kotlin.reflect.KClass

internal object PluginLoader {

    fun <T : Plugin> loadPlugins(component: KClass<T>): Sequence<T> {
        // A new loader is created on each call. When the component class reports a null class
        // loader, PluginLoader's loader is used, then the system one.
        val loader = ServiceLoader.load(
            component.java,
            component.java.classLoader ?: PluginLoader::class.java.classLoader
            ?: ClassLoader.getSystemClassLoader()
        )
        return loader.asSequence()
    }
}
