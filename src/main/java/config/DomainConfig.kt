/*
 * Each module's ModuleDomain picks a server domain for the current SdkEnvironment: a fixed domain,
 * one split between test and production, or null for the configured host.
 */
package config

import core.AppContextHolder.SdkEnvironment

/** Where a module's server lives for an environment; null leaves it to the configured host. */
interface ModuleDomain {
    fun domainFor(environment: SdkEnvironment): String?
}

/** One domain with an optional secondary, used in every environment. */
open class DomainConfig(
    val primary: String,
    val secondary: String? = null,
    val isTest: Boolean = false,
) : ModuleDomain {
    /**
     * Ignores the environment; secondary and isTest play no part in the choice.
     */
    override fun domainFor(environment: SdkEnvironment): String? = primary
}

/** A test domain for TEST and DEV and [releaseDomain] for PRODUCTION. */
class PushConfig(
    val baseDomain: String,
    val releaseDomain: DomainConfig,
) : ModuleDomain {
    /**
     * PRODUCTION takes releaseDomain's primary; TEST and DEV take baseDomain.
     */
    override fun domainFor(environment: SdkEnvironment): String? =
        if (environment == SdkEnvironment.PRODUCTION) releaseDomain.domainFor(environment) else baseDomain
}

/** The COMMON module: its server is the configured host (SdkConfig.host). */
class DefaultConfig : ModuleDomain {
    override fun domainFor(environment: SdkEnvironment): String? = null
}
