/*
 * Extends the login token with refresh-token data and an inspection timestamp, all stored under
 * Gson field names. After a stored token is read, updateFromV4Cache moves any platform values
 * found under the V4 keys into the inherited fields, but only where those fields are still zero.
 * It then clears the V4 copy.
 */
package com.ixtefen.sdk.android.login.model

import java.util.concurrent.TimeUnit
import com.google.gson.annotations.SerializedName

class AuthToken(
    accessToken: String,
    originalPlatform: Int
) : LoginToken(accessToken, originalPlatform) {

    @SerializedName("lastInspectTime")
    var lastInspectTimeInSeconds: Long = 0L

    @SerializedName("refreshToken")
    var refreshToken: String? = null

    @SerializedName("main_active_platform")
    private var primaryPlatformV4: Int = 0

    @SerializedName("login_platform")
    private var loginPlatformV4: Int = 0

    @SerializedName("refresh_expiry_time")
    var refreshExpiryTimeInSeconds: Long = 0L

    val isRefreshTokenExpired: Boolean
        get() {
            // A zero or negative refresh expiry counts as never expiring, so the getter returns
            // false. For example, with an expiry of 1000, a current time of 1001 gives true, and a
            // current time of exactly 1000 still gives false.
            if (refreshExpiryTimeInSeconds > 0) {
                val now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                return now > refreshExpiryTimeInSeconds
            }
            return false
        }

    /**
     * Resets [lastInspectTimeInSeconds] to zero.
     *
     * @return the current token for chaining
     */
    fun resetLastInspectTime(): AuthToken {
        lastInspectTimeInSeconds = 0L
        return this
    }

    /**
     * Moves platform values read from the V4 cache fields into the current ones
     * when those are not set yet.
     */
    internal fun updateFromV4Cache(): AuthToken {
        // This only fills a platform that is unset; a platform that is already non-zero is kept
        // and its V4 value is left in place.
        if (primaryPlatformV4 != 0 && (primaryPlatform == 0)) {
            primaryPlatform = primaryPlatformV4
            primaryPlatformV4 = 0
        }
        if (loginPlatformV4 != 0 && (loginPlatform == 0)) {
            loginPlatform = loginPlatformV4
            loginPlatformV4 = 0
        }
        return this
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
