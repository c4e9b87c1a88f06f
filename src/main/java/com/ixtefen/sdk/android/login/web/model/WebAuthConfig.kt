/*
 * Holds what a web login page needs: a base URL, a redirect URI and fixed query parameters. It
 * turns these into the full auth URL for a given LoginParams. Query building adds fields chosen by
 * the login scenario to the stored parameters. Incoming URLs are checked against the redirect URI
 * by prefix. The object crosses process boundaries as a Parcelable, and the reader must use the
 * same field order as writeToParcel.
 */
package com.ixtefen.sdk.android.login.web.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.model.LoginParams
import login.remote.LoginScenario
import util.MapUtils
import util.UrlUtils

class WebAuthConfig(
    private val baseUrl: String,
    private val redirectUri: String,
    private val params: Map<String, String>
) : Parcelable {

    private fun buildUrlParams(params: LoginParams): String {
        val queries = MapUtils.toMutableMap(this.params)
        val loginScenario = LoginScenario.fromLoginParams(params)
        // NORMAL sends create_grant=true only; every other scenario sends create_grant=false plus
        // grant=true.
        if (loginScenario == LoginScenario.NORMAL) {
            queries["create_grant"] = "true"
        } else {
            queries["create_grant"] = "false"
            queries["grant"] = "true"
        }
        // These fixed keys are put after the stored parameters, so they override any entry in
        // params with the same name.
        queries["login_scenario"] = loginScenario.scenario
        queries["redirect_uri"] = redirectUri
        queries["response_type"] = "code"
        return UrlUtils.buildQuery(queries)
    }

    fun buildAuthUrl(loginParams: LoginParams): String {
        // No separator is inserted between baseUrl and the query string, so any join character
        // must already be in baseUrl or in what buildQuery returns.
        return "$baseUrl${buildUrlParams(loginParams)}"
    }

    fun isValidRedirectUri(url: String): Boolean {
        return redirectUri.isNotEmpty() && url.startsWith(redirectUri)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(baseUrl)
        dest.writeString(redirectUri)
        val params = params
        // Entry count goes first so the reader knows how many key/value pairs follow.
        dest.writeInt(params.size)
        for ((key, value) in params) {
            dest.writeString(key)
            dest.writeString(value)
        }
    }

    class Creator : Parcelable.Creator<WebAuthConfig> {
        override fun createFromParcel(parcel: Parcel): WebAuthConfig {
            val baseUrl = parcel.readString()
            val redirectUri = parcel.readString()
            val paramsCount = parcel.readInt()
            // entries are kept exactly as read from the parcel
            val params = LinkedHashMap<String?, String?>(paramsCount)
            for (i in 0 until paramsCount) {
                val key = parcel.readString()
                val value = parcel.readString()
                params[key] = value
            }
            // A null baseUrl or redirectUri read from the parcel makes !! throw here.
            @Suppress("UNCHECKED_CAST")
            return WebAuthConfig(baseUrl!!, redirectUri!!, params as Map<String, String>)
        }

        override fun newArray(size: Int): Array<WebAuthConfig?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebAuthConfig> = Creator()
    }
}
