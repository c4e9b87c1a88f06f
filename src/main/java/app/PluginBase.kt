/*
 * A plugin only has to say whether it handles the given id.
 */
package app

interface PluginBase {
    fun supports(id: Int): Boolean
}
