package com.ixtefen.sdk.android.login.model

import s5.c_2

class LoginPlatformResponse {

    /**
     * Empty by default, so callers get an empty list rather than null.
     */
    @c_2(value = "platforms")
    var platforms: List<Int> = emptyList()
}
