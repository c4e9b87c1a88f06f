/*
 * Holds the single account provider that the login side installs. The field is volatile, so a
 * provider set on one thread is seen on others. Each call to setProvider replaces the previous
 * provider.
 */
package account

/**
 * Hands other SDK parts the logged-in account id through the provider the login module sets.
 */
object AccountStore {
    fun interface Provider {
        fun getAccountInfo(): ULong?
    }

    @Volatile
    private var provider: Provider? = null

    fun setProvider(provider: Provider) {
        this.provider = provider
    }
}
