package com.ixtefen.sdk.android.login.model

import java.io.Serializable
import java.util.concurrent.TimeUnit
import s5.c_2

open class LoginToken(
    @c_2(value = "authToken")
    val accessToken: String,
    @c_2(value = "mainPlatform")
    val originalPlatform: Int,
) : Serializable {

    @c_2(value = "openId")
    var openId: String? = null

    /** Falls back to [originalPlatform] while no login platform is set. */
    @c_2(value = "loginPlatform")
    var loginPlatform: Int = 0
        get() = if (field == 0) originalPlatform else field

    /**
     * Seconds, compared against currentTimeMillis converted to seconds.
     */
    @c_2(value = "expiryTimestamp")
    var expiryTimeInSeconds: Long = 0L

    @c_2(value = "mainActivePlatform")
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
