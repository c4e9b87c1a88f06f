/*
 * Parcelable Facebook login parameters tagged with platform id 3; permissions default to none.
 */
package com.ixtefen.sdk.android.login.facebook.model

import com.ixtefen.sdk.android.login.model.LoginParams
import kotlinx.parcelize.Parcelize

@Parcelize
class FacebookLoginParams(
    val permissions: List<FacebookPermission> = emptyList()
) : LoginParams(3)
