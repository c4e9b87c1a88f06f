package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.login.api.TokenErrorTypeAdapter
import s5.b_2
import s5.c_2

open class HandleErrorResponse {

    /**
     * Defaults to empty rather than null, so readers need no null check.
     */
    @b_2(TokenErrorTypeAdapter::class)
    @c_2(value = "error")
    var error: String = ""
}
