/*
 * Keeps one factory per token class in a copy-on-write list; no token is cached.
 */
package core

import kotlin.reflect.KClass

/**
 * Typed token registry: a module registers a factory for its token class, and readers ask for
 * the current token by class. The factory is asked on every read.
 */
object TokenRegistry {
    interface TokenFactory {
        val tokenClass: KClass<*>
        fun build(): Any?
    }

    private val factories = java.util.concurrent.CopyOnWriteArrayList<TokenFactory>()

    @JvmStatic
    fun setTokenFactory(factory: TokenFactory) {
        // Removes any factory for the same class first, so at most one per class stays.
        factories.removeAll { it.tokenClass == factory.tokenClass }
        factories.add(factory)
    }

    @JvmStatic
    fun <T : Any> get(type: KClass<T>): T? {
        // Matches by exact class equality, not by subtype. Without a matching factory the result
        // is null, as it is when the factory builds null.
        val factory = factories.firstOrNull { it.tokenClass == type } ?: return null
        @Suppress("UNCHECKED_CAST")
        return factory.build() as T?
    }
}
