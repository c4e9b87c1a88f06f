/*
 * Immutable copy of a RecallTokenResponse's fields; the primary constructor is private, so
 * instances come only from a response.
 */
package com.ixtefen.sdk.android.login.pgs.model

import com.ixtefen.sdk.android.login.pgs.api.response.RecallTokenResponse

class RecallToken private constructor(
    val platform: Int = 0,
    val accessToken: String = "",
    val createTime: Long = 0L,
    val expiryTime: Long = 0L,
    val uid: String = "",
    val openId: String = "",
    val primaryPlatform: Int = 0,
    val loginPlatform: Int = 0
) {

    /**
     * expiryTime takes expiryTimeInSeconds unchanged; no unit conversion happens here.
     */
    constructor(
        response: RecallTokenResponse
    ) : this(
        response.platform,
        response.accessToken,
        response.createTimestamp,
        response.expiryTimeInSeconds,
        response.getUid(),
        response.openId,
        response.primaryPlatform,
        response.getLoginPlatform()
    )

}
