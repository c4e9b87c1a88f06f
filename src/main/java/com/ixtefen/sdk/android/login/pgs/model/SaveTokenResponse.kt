/*
 * Gson model for a save-token reply; resultCode stays -1000 when the key is absent.
 */
package com.ixtefen.sdk.android.login.pgs.model

import com.google.gson.annotations.SerializedName

class SaveTokenResponse() {

    @SerializedName("result")
    var resultCode: Int = -1000

    @SerializedName("error")
    var error: String = ""
}
