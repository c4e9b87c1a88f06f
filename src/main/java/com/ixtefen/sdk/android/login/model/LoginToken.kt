package com.ixtefen.sdk.android.login.model

import java.io.Serializable
import java.util.concurrent.TimeUnit
import com.google.gson.annotations.SerializedName

open class LoginToken(
    @SerializedName(value = "authToken")
    val accessToken: String,
    @SerializedName(value = "mainPlatform")
    val originalPlatform: Int,
) : Serializable {

    @SerializedName(value = "openId")
    var openId: String? = null

    /** Falls back to [originalPlatform] while no login platform is set. */
    @SerializedName(value = "loginPlatform")
    var loginPlatform: Int = 0
        get() = if (field == 0) originalPlatform else field

    /**
     * Seconds, compared against currentTimeMillis converted to seconds.
     */
    @SerializedName(value = "expiryTimestamp")
    var expiryTimeInSeconds: Long = 0L

    @SerializedName(value = "mainActivePlatform")
    var primaryPlatform: Int = 0

    /**
     * The token is valid if [accessToken] and [openId] are not empty
     * and [expiryTimeInSeconds] is set and has not passed.
     */
    val isValid: Boolean
        get() {
            if (accessToken.isNotEmpty() && !openId.isNullOrEmpty()) {
                if (expiryTimeInSeconds > 0) {
                    val now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                    // The comparison is strict: with expiry 1000, a now of 1000 is already
                    // invalid, whereas AuthToken's refresh check still counts that second as
                    // unexpired.
                    return now < expiryTimeInSeconds
                }
            }
            return false
        }

    companion object {
        private const val serialVersionUID = 1L
    }
}
