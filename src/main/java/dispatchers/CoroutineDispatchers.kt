/*
 * Exposes Dispatchers.IO through one function, for blocking disk and network work.
 */
package dispatchers

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object CoroutineDispatchers {
    fun io(): CoroutineDispatcher = Dispatchers.IO
}
