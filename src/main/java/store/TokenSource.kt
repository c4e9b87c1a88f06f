/*
 * Chooses per login where the token lives: persistent storage through AuthTokenStore, or a
 * process-wide in-memory map keyed by login scenario. Instances are made only through from, which
 * reads the scenario off the login params.
 */
package store

import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier
import login.remote.LoginScenario
import java.util.concurrent.ConcurrentHashMap

/**
 * Where the token of a login is kept: an ordinary login's token is the stored last-login token;
 * a bind or swap login (params carrying a scenario) keeps its token in memory apart from it.
 */
class TokenSource private constructor(private val scenario: LoginScenario?) {

    /**
     * Scenario tokens live only in memory and are lost when the process ends.
     */
    var token: AuthToken?
        get() = if (scenario == null) AuthTokenStore.getInstance().getToken() else scenarioTokens[scenario]
        set(value) {
            when {
                scenario == null -> AuthTokenStore.getInstance().saveToken(value)
                // ConcurrentHashMap accepts no null values, so clearing means removing the entry.
                value == null -> scenarioTokens.remove(scenario)
                else -> scenarioTokens[scenario] = value
            }
        }

    fun save(token: AuthToken) {
        this.token = token
    }

    companion object {
        /**
         * Shared by all instances, so two TokenSources for one scenario see the same token.
         */
        private val scenarioTokens = ConcurrentHashMap<LoginScenario, AuthToken>()

        fun from(params: LoginParams): TokenSource =
            TokenSource((params as? LoginScenarioCarrier)?.loginScenario)
    }
}
