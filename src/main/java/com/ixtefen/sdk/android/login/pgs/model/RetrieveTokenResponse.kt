/*
 * Gson model for a token retrieval reply: a list of recall token responses and an error string,
 * both empty by default.
 */
package com.ixtefen.sdk.android.login.pgs.model

import com.ixtefen.sdk.android.login.pgs.api.response.RecallTokenResponse

import com.google.gson.annotations.SerializedName

class RetrieveTokenResponse {
    @SerializedName("tokens")
    var tokens: List<RecallTokenResponse> = listOf()

    @SerializedName("error")
    var error: String = ""
}
