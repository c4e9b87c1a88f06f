/*
 * Kotlin Random that draws every value from the calling thread's ThreadLocalRandom. The
 * suppressions allow extending the internal AbstractPlatformRandom.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package random

import java.util.concurrent.ThreadLocalRandom
import kotlin.random.AbstractPlatformRandom

class ThreadLocalRandomSource : AbstractPlatformRandom() {

    override fun nextInt(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)

    /**
     * Read on every access, so each thread uses its own generator.
     */
    override val impl: java.util.Random
        get() = ThreadLocalRandom.current()
}
