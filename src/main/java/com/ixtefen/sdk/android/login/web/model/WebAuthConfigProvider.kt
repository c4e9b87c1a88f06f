/*
 * Declares the single call that builds a WebAuthConfig for given login parameters.
 */
package com.ixtefen.sdk.android.login.web.model

import com.ixtefen.sdk.android.login.model.LoginParams

interface WebAuthConfigProvider {
    fun createWebAuthConfig(loginParams: LoginParams): WebAuthConfig
}
