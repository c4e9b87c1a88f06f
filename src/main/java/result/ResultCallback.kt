/*
 * A fun interface, so Kotlin callers can pass a lambda; it takes a result of any type.
 */
package result

fun interface ResultCallback {
    fun onResult(result: ShareResult<*>)
}
