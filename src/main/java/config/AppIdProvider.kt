/*
 * Reads manifest meta-data on every call with nothing cached, through AppContextHolder.context, so
 * each call throws until the application has been set. The client id is the app id as text.
 * clientSecret gives an empty string when no application key is configured. A missing app id reads
 * as 0, so getAppId and clientId give "0".
 */
package config

import android.content.pm.PackageManager
import core.AppContextHolder

/**
 * The game's SDK app id and channel source, read from the application's manifest meta-data
 * (com.ixtefen.sdk.android.APP_ID and com.ixtefen.sdk.android.SOURCE_ID).
 */
object AppIdProvider {
    private const val KEY_APP_ID = "com.ixtefen.sdk.android.APP_ID"
    private const val KEY_SOURCE_ID = "com.ixtefen.sdk.android.SOURCE_ID"

    private fun metaInt(key: String): Int {
        val ctx = AppContextHolder.context
        val info = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        // Going through toString lets an integer value and a string value both parse: 1234 gives
        // 1234, while a missing key or non-numeric text gives 0.
        return info.metaData?.get(key)?.toString()?.toIntOrNull() ?: 0
    }

    /** The Google server client id for Google sign-in (meta-data com.ixtefen.sdk.android.GOOGLE_CLIENT_ID). */
    fun getGoogleClientId(): String {
        val ctx = AppContextHolder.context
        val info = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        // A missing key gives an empty string.
        return info.metaData?.get("com.ixtefen.sdk.android.GOOGLE_CLIENT_ID")?.toString().orEmpty()
    }

    /** Whether the manifest names the game's Play Games app id (com.google.android.gms.games.APP_ID). */
    fun hasPlayGamesAppId(): Boolean {
        val ctx = AppContextHolder.context
        val info = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        // A missing, empty or blank value gives false.
        return !info.metaData?.get("com.google.android.gms.games.APP_ID")?.toString().isNullOrBlank()
    }

    /** The server client id Play Games issues auth codes for (meta-data com.ixtefen.sdk.android.PLAY_GAMES_CLIENT_ID). */
    fun getPlayGamesClientId(): String {
        val ctx = AppContextHolder.context
        val info = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.get("com.ixtefen.sdk.android.PLAY_GAMES_CLIENT_ID")?.toString().orEmpty()
    }

    @JvmStatic
    fun appId(): Int = metaInt(KEY_APP_ID)

    /** The app id as text, as the servers take it. */
    fun getAppId(): String = appId().toString()

    @JvmStatic
    fun sourceId(): Int = metaInt(KEY_SOURCE_ID)

    /** The OAuth client id: the app id as text. */
    fun clientId(): String = getAppId()

    /** The OAuth client secret: the application key the game sets. */
    fun clientSecret(): String = AppContextHolder.config.applicationKey.orEmpty()
}
