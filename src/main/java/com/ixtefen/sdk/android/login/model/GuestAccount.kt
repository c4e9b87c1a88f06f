package com.ixtefen.sdk.android.login.model


class GuestAccount(
    val uid: String,
    val password: String
) {
    /**
     * Valid only with non-empty uid and password and a uid that parses as an unsigned number.
     */
    fun isValid(): Boolean =
        uid.isNotEmpty() && uid.toULongOrNull() != null && password.isNotEmpty()
}
