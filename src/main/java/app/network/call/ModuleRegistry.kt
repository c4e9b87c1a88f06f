/*
 * A concurrent map from each module type to the configuration it registered. RetrofitFactory reads
 * it to find a module's domain.
 */
package app.network.call

import java.util.concurrent.ConcurrentHashMap

/** The configuration each module registered at startup (a config.ModuleDomain for its server). */
object ModuleRegistry {
    private val configs = ConcurrentHashMap<ModuleType, Any>()

    @JvmStatic
    fun register(type: ModuleType, config: Any) {
        // A second registration for the same type replaces the first.
        configs[type] = config
    }

    /**
     * Returns null for a type that never registered.
     */
    @JvmStatic
    fun configOf(type: ModuleType): Any? = configs[type]
}
