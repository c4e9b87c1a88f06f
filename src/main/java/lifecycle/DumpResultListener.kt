/*
 * A handle type whose unregister ends a registration; being a fun interface, a lambda can
 * implement it.
 */
package lifecycle

object DumpResultListener {
    fun interface Registration {
        fun unregister()
    }
}
