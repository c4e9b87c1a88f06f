package kotlin.text

/**
 * Parses the string as a [ULong] number and returns the result.
 *
 * @throws NumberFormatException if the string is not a valid representation of an [ULong] number.
 */
public fun String.toULong(): ULong = toULongOrNull() ?: numberFormatError(this)

/**
 * Parses the string as a [ULong] number and returns the result or `null` if the string is not a valid representation of a number.
 */
public fun String.toULongOrNull(): ULong? = toULongOrNull(10)

/**
 * Parses the string as an [ULong] number and returns the result
 * or `null` if the string is not a valid representation of a number.
 *
 * Radix characters from the code `'0'` to the code `'9'` and from the code `'A'` to the code `'Z'`
 * and from the code `'a'` to `'z'` represent numbers
 * from 0 to `radix - 1`, so the number of valid radix characters depends on the [radix] argument.
 * [radix] should be greater than 1 and less than 36 inclusively, otherwise
 * an [IllegalArgumentException] is thrown.
 */
public fun String.toULongOrNull(radix: Int): ULong? {
    // Any character below '0' in first position is taken as a sign. Only '+' is accepted; '-' and
    // every other such character give null.
    checkRadix(radix)
    val length = this.length
    if (length == 0)
        return null

    val start: Int
    var firstChar = this[0]
    if (firstChar < '0') { // Possible leading sign
        start = 1
        // A string that is only a sign has no digits, so it is rejected.
        if (length == 1)
            return null

        if (firstChar == '+') {
            // Explicitly handle a single plus sign, we support only one.
        } else {
            // A single leading '-' is intentionally rejected as well as any other minus sign,
            // since we support only a positive output.
            return null
        }
    } else {
        start = 0
    }

    val uRadix: ULong = radix.toULong()
    var result: ULong = ULong.MIN_VALUE
    // Overflow limit that holds for every radix up to 36
    var limitForMaxRadix: ULong = ULong.MAX_VALUE / 36u
    var limit: ULong = limitForMaxRadix

    for (i in start..length - 1) {
        val digit = digitOf(this[i], radix)
        if (digit < 0) {
            return null
        }

        // If result is above MAX_VALUE / radix, multiplying by radix would overflow.
        if (result > limit) {
            if (limit == limitForMaxRadix) {
                // The exact limit for this radix is computed at most once, the first time the
                // shared bound is passed.
                limit = ULong.MAX_VALUE / uRadix
                if (result > limit) {
                    return null
                }
            } else {
                return null
            }
        }

        result *= uRadix

        val nextResult: ULong = result + digit.toULong()
        // Adding the digit can still wrap past MAX_VALUE. An unsigned wrap yields a smaller value,
        // so that case returns null.
        if (nextResult < result) {
            return null
        } else {
            result = nextResult
        }
    }
    return result
}
