/*
 * Both paths are "" until setPaths runs; the two are written one after the other, not as one step.
 */
package registry

/** The GOP logging paths: the requirements lookup and the report upload. */
object ApiPaths {
    @Volatile
    var configPath: String = ""
        private set

    @Volatile
    var uploadPath: String = ""
        private set

    fun setPaths(config: String, upload: String) {
        configPath = config
        uploadPath = upload
    }
}
