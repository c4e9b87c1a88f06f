/*
 * Only trims surrounding whitespace and keeps case, so " us " gives "us".
 */
package regions

/** Region codes as the payment server takes them. */
object RegionFormatter {
    fun format(region: String): String = region.trim()
}
