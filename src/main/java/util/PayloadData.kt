/*
 * Joins a name and an extension, e.g. "clip" and "mp4" give "clip.mp4".
 */
package util

object PayloadData {
    /** "<name>.<extension>" for a cached share file. */
    fun fileName(name: String, extension: () -> String): String = "$name.${extension()}"
}
