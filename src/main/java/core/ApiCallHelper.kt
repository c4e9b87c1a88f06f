/*
 * install replaces any earlier api, and @Volatile makes the new one visible across threads.
 */
package core

/**
 * The OAuth API the login module installs at startup, for SDK parts that call the OAuth server.
 */
object ApiCallHelper {
    @Volatile
    private var api: Any? = null

    fun install(api: Any) {
        this.api = api
    }
}
