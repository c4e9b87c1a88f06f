/*
 * Attaches one exception to another as suppressed by calling Throwable.addSuppressed through
 * reflection, and supplies a thread-local random source. Both methods are open, so a subclass can
 * replace either behaviour.
 */
package app.config

import java.lang.reflect.Method
import kotlin.random.Random
import random.ThreadLocalRandomSource

// Calls Throwable's suppression methods through reflection
open class SuppressionHelper {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When no matching method is found the reference is null, and the safe call skips the
        // invocation without any error.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createRandom(): Random {
        return ThreadLocalRandomSource()
    }

    /**
     * Both method references are looked up once, the first time this object is used.
     */
    private object SuppressedMethods {
        @JvmField
        val addSuppressedMethod: Method? =
            (Throwable::class.java).methods.firstOrNull {
                it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
            }

        @JvmField
        val getSuppressedMethod: Method? =
            (Throwable::class.java).methods.firstOrNull {
                it.name == "getSuppressed"
            }
    }
}
