/*
 * Joins list elements with a separator, returning null instead of an empty string for an empty
 * list.
 */
package googlepay

fun List<*>.join(separator: String) = joinOrNull(separator)

private fun List<*>.joinOrNull(separator: String): String? {
    return if (isEmpty()) null else joinToString(separator)
}
