/*
 * The states that a LoginSession's status can take.
 */
package com.ixtefen.sdk.android.login.model

enum class LoginSessionStatus {
    CREATED,
    OPENING,
    TOKEN_AVAILABLE,
    CLOSED,
    CLOSED_WITH_ERROR,
    INSPECTION_WITH_ERROR
}
