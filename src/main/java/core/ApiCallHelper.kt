package core

/**
 * The OAuth API the login module installs at startup, for SDK parts that call the OAuth server.
 */
object ApiCallHelper {
    @Volatile
    var api: Any? = null
        private set

    fun install(api: Any) {
        this.api = api
    }
}
