/*
 * Holds a response body mapped by Gson, with setters private to the class; code stays -1000 and
 * error stays empty when those fields are absent.
 */
package com.ixtefen.sdk.android.model

import com.google.gson.annotations.SerializedName

open class DataResponse<T> {
    @SerializedName("data")
    var data: T? = null
        private set

    @SerializedName("code")
    var code: Int = -1000
        private set

    @SerializedName("error")
    var error: String = ""
        private set

    @SerializedName("error_detail")
    private var errorDetail: String = ""
}
