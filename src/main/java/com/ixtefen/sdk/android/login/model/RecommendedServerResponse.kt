/*
 * Gson model for a reply carrying a recommended server name and a nested country location.
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.SerializedName

class RecommendedServerResponse {

    @SerializedName("location")
    var location: Location = Location()

    @SerializedName("recommended_server")
    var recommendedServer: String = ""

    class Location {

        @SerializedName("country_code")
        var countryCode: String = ""

        @SerializedName("country")
        var country: String = ""
    }
}
