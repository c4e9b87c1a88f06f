/*
 * Walks char codes from first toward last by a signed step, and stops only once the value returned
 * equals last exactly.
 */
package charrange

import java.util.NoSuchElementException
import kotlin.collections.CharIterator

internal class SteppedCharIterator(
    first: Char,
    private val last: Char,
    private val step: Int
) : CharIterator() {

    /**
     * The range is non-empty when first is not past last in the step's direction; for example 'a'
     * to 'e' with step 2 yields 'a', 'c', 'e'.
     */
    private var next = if (step > 0) {
        first.compareTo(last) <= 0
    } else {
        first.compareTo(last) >= 0
    }
    private var myNext = if (next) first.code else last.code

    override fun hasNext(): Boolean = next

    override fun nextChar(): Char {
        val value: Int = myNext
        // On an empty range myNext starts at last with next false, so the first call throws.
        if (value == last.code) {
            if (!next) throw NoSuchElementException()
            next = false
        } else {
            myNext += step
        }
        return value.toChar()
    }
}
