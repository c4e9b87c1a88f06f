/*
 * Gson model of one bound account. Because the class has a no-argument constructor, fields missing
 * from the JSON keep their defaults: null, 0 or "".
 */
package com.ixtefen.sdk.android.bind.model

import com.ixtefen.sdk.android.gson.ULongJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class BoundedAccount {
    @SerializedName("user_info")
    var accountInfo: AccountInfo? = null

    @SerializedName("create_time")
    var createTime: Long = 0

    @SerializedName("platform")
    var platformType: Int = 0

    /**
     * ULongJsonAdapter controls how the JSON uid is read into and written from this String field.
     */
    @JsonAdapter(ULongJsonAdapter::class)
    @SerializedName("uid")
    var uid: String = ""
}
