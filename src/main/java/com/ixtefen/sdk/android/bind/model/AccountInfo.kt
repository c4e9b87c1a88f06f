/*
 * Gson model of a bound account's profile. It maps JSON nickname to nickName, and every field is
 * declared non-null.
 */
package com.ixtefen.sdk.android.bind.model

import com.google.gson.annotations.SerializedName

data class AccountInfo(
    @SerializedName("gender")
    val gender: Int,

    @SerializedName("nickname")
    val nickName: String,

    @SerializedName("email")
    val email: String,

    @SerializedName("icon")
    val icon: String,
)
