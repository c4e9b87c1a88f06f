/*
 * Ties round upward: 2.5f gives 3 and -2.5f gives -2, while NaN throws.
 */
package mathutil

import kotlin.math.roundToInt

object MathUtils {
    /** Rounds to the nearest Int (kotlin.math.roundToInt). */
    fun roundToInt(value: Float): Int = value.roundToInt()
}
