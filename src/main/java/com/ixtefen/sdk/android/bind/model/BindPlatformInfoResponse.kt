/*
 * Gson response that lists the bound accounts and the available platform ids, with an error
 * message that may be null.
 */
package com.ixtefen.sdk.android.bind.model

import com.google.gson.annotations.SerializedName

data class BindPlatformInfoResponse(
    @SerializedName("bounded_accounts") val boundedAccounts: List<BoundedAccount>,
    @SerializedName("available_platforms") val availablePlatforms: List<Int>,
    @SerializedName("error") val error: String?,
)
