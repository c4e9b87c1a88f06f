/*
 * Loads plugins through PluginLoader, optionally keeps only those supporting an id, and installs
 * each plugin class once with the app context. Installation happens lazily, as the returned
 * sequence is iterated.
 */
package plugin

import core.AppContextHolder
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

internal object PluginInstaller {

    private val installedNames = ConcurrentHashMap<String, Boolean>()

    fun <T : Plugin> pluginsSupporting(id: Int, componentClass: KClass<T>): Sequence<T> {
        return PluginLoader.loadPlugins(componentClass).filter { it.supports(id) }.onEach { installOnce(it) }
    }

    fun <T : Plugin> allPlugins(componentClass: KClass<T>): Sequence<T> {
        return PluginLoader.loadPlugins(componentClass).onEach { installOnce(it) }
    }

    /**
     * Synchronized so the check and the install run as one step. Dedup is by class name, so a
     * freshly loaded instance of an installed class is not installed again.
     */
    @Synchronized
    private fun installOnce(plugin: Plugin) {
        val name = plugin.javaClass.name
        if (installedNames[name] != true) {
            plugin.install(AppContextHolder.context)
            installedNames[name] = true
        }
    }
}
