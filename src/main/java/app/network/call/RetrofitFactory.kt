/*
 * Every Retrofit built here shares one OkHttp client, with 15-second connect and read timeouts,
 * and one Gson instance. Only the base URL differs, and build chooses it. A new Retrofit is built
 * on each call.
 */
package app.network.call

import com.google.gson.Gson
import config.ModuleDomain
import core.AppContextHolder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit of a module. Its base URL is the configured host (SdkUnity.overrideHost),
 * else the module's own domain for the current environment; [oauthRetrofitFor] prefers the
 * configured OAuth host. A bare host name gets https://.
 */
object RetrofitFactory {
    /**
     * Created lazily on first use and shared by every Retrofit.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
    private val gson = Gson()

    @JvmStatic
    fun retrofitFor(type: ModuleType): Retrofit = build(AppContextHolder.config.host, type)

    @JvmStatic
    fun oauthRetrofitFor(type: ModuleType): Retrofit = build(AppContextHolder.config.oAuthHost, type)

    private fun build(configured: String?, type: ModuleType): Retrofit {
        // A blank configured host counts as unset. If there is no module domain either, building
        // fails with IllegalStateException.
        val domain = configured?.takeIf { it.isNotBlank() }
            ?: (ModuleRegistry.configOf(type) as? ModuleDomain)?.domainFor(AppContextHolder.config.environment)
            ?: throw IllegalStateException("No host for module $type")
        val withScheme = if (domain.contains("://")) domain else "https://$domain"
        val baseUrl = if (withScheme.endsWith("/")) withScheme else "$withScheme/"
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addCallAdapterFactory(ExecutorCallAdapterFactory())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }
}
