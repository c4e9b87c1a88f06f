package com.ixtefen.sdk.android.login.model

import kotlin.text.y_2

class GuestAccount(
    val uid: String,
    val password: String
) {
    /**
     * Valid only with non-empty uid and password and a non-null y_2.b(uid).
     */
    fun isValid(): Boolean =
        uid.isNotEmpty() && y_2.b(uid) != null && password.isNotEmpty()
}
