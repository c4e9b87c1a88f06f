/*
 * Returns null for every environment, so this module supplies no per-environment domain.
 */
package remote

import config.ModuleDomain
import core.AppContextHolder.SdkEnvironment

/** The OAUTH module: its server is the configured OAuth host (SdkConfig.oAuthHost). */
class OAuthModule : ModuleDomain {
    override fun domainFor(environment: SdkEnvironment): String? = null
}
