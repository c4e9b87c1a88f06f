/*
 * Base for plugins that answer to a fixed array of integer ids, with equality based on the
 * concrete class and the id contents.
 */
package plugin

abstract class AbstractIdSetPlugin : Plugin {

    abstract val supportedIds: IntArray

    override fun supports(id: Int): Boolean = supportedIds.any { it == id }

    override fun equals(other: Any?): Boolean {
        if (other !is AbstractIdSetPlugin) {
            return false
        }
        // The arrays are compared by content, so two instances of one class with the same ids are
        // equal.
        return javaClass == other.javaClass &&
                supportedIds.contentEquals(other.supportedIds)
    }

    override fun hashCode(): Int = 31 * javaClass.hashCode() + supportedIds.contentHashCode()
}
