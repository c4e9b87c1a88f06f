/*
 * Flat record of a recommended server and its country; the secondary constructor fills it from a
 * RecommendedServerResponse and its location.
 */
package com.ixtefen.sdk.android.login.model

data class RecommendedServerInfo(
    val country: String,
    val countryCode: String,
    val recommendedServer: String
) {
    constructor(response: RecommendedServerResponse) : this(
        country = response.location.country,
        countryCode = response.location.countryCode,
        recommendedServer = response.recommendedServer
    )
}
