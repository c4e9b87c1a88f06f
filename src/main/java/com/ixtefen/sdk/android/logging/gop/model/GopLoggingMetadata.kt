/*
 * Gathers device, locale, app and SDK details for GOP log reports. Optional values come from the
 * constructor, while body properties are read from providers when the object is built. Each
 * instance therefore keeps those values fixed from its creation. fieldMap turns both kinds into a
 * map keyed by each JsonKey name.
 */
package com.ixtefen.sdk.android.logging.gop.model

import core.BuildUtils
import json.JsonKey
import device.DeviceIdProvider
import device.UploadClient
import config.AppIdProvider
import sysinfo.IntentSupport
import config.LocaleProvider
import sysinfo.NetworkInfo
import sysinfo.StorageInfo
import core.AppContextHolder
import java.util.Locale

/**
 * Data class representing the log metadata used in GOP logging.
 */
data class GopLoggingMetadata(
    @JsonKey("macAddress")
    val macAddress: String? = null,

    @JsonKey("location")
    val location: String? = null,

    @JsonKey("orientation")
    val orientation: String? = null,

    @JsonKey("is_rooted")
    val isRooted: Int? = null,

    @JsonKey("open_id")
    val openId: String? = null,

    @JsonKey("login_platform")
    val loginPlatform: String? = null,

    @JsonKey("login_platform_app_installed")
    val loginPlatformAppInstalled: Int? = null,
) {
    /**
     * Must stay above language, locale and country: body properties initialize in declaration
     * order, so placing it below them would leave it null when they read it.
     */
    private val defaultLocale: Locale = LocaleProvider.getLocale()

    @JsonKey("os")
    val os: String = "Android ${BuildUtils.ShareVersionCheck.release()} (API ${BuildUtils.ShareVersionCheck.apiLevel()})"

    @JsonKey("device")
    val device: String = UploadClient.deviceModel()

    @JsonKey("brand")
    val brand: String = UploadClient.deviceBrand()

    @JsonKey("language")
    val language: String = defaultLocale.displayLanguage

    @JsonKey("locale")
    val locale: String = LocaleProvider.localeTag(defaultLocale)

    @JsonKey("country")
    val country: String = defaultLocale.displayCountry

    @JsonKey("network")
    val network: String = NetworkInfo.networkType()

    @JsonKey("free_memory")
    val freeMemory: String = StorageInfo.freeMemory()

    @JsonKey("free_disk_space")
    val freeDiskSpace: String = StorageInfo.freeDiskSpace()

    @JsonKey("msdk_version")
    val msdkVersion: String = AppContextHolder.sdkVersion()

    @JsonKey("msdk_env")
    val msdkEnv: String = AppContextHolder.config.environment.name

    @JsonKey("app_id")
    val appId: String = AppIdProvider.getAppId()

    @JsonKey("app_version")
    val appVersion: String = IntentSupport.versionName()

    @JsonKey("app_name")
    val appName: String = IntentSupport.appName()

    @JsonKey("device_id")
    val deviceId: String = DeviceIdProvider.id().toString()


    /**
     * Collects the non-null values of annotated fields, keyed by their serialized names.
     */
    fun fieldMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        this::class.java.declaredFields.forEach { field ->
            try {
                // Fields with no JsonKey, such as the one behind defaultLocale, are skipped. An
                // exception while reading one field drops only that field, and the loop goes on to
                // the next.
                val key = field.getAnnotation(JsonKey::class.java)?.value ?: return@forEach
                if (key.isEmpty()) return@forEach
                // Backing fields are private, so access is opened before the value is read.
                field.isAccessible = true
                // Null values are left out, so an unset macAddress adds no entry. A set isRooted
                // is stored under "is_rooted", not under its Kotlin name.
                val value = field.get(this) ?: return@forEach
                map[key] = value
            } catch (_: Exception) {
            }
        }
        return map
    }
}
