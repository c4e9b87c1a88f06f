/*
 * Lets params such as LoginBindParams expose a login scenario.
 */
package com.ixtefen.sdk.android.login.model

import login.remote.LoginScenario

interface LoginScenarioCarrier {
    val loginScenario: LoginScenario
}
