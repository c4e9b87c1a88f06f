/*
 * Gson bodies for obtaining and refreshing a device id; @SerializedName fixes the JSON keys, so
 * Kotlin property names can change freely. Fingerprint defaults read android.os.Build at
 * construction, and ?: "" turns a null Build string into empty text.
 */
package com.ixtefen.sdk.android.deviceId.api

import android.os.Build
import com.google.gson.annotations.SerializedName

/** What the device tells the server about itself; the defaults read this device. */
data class DeviceFingerprintData(
    @SerializedName("brand") val brand: String = Build.BRAND ?: "",
    @SerializedName("model") val model: String = Build.MODEL ?: "",
    @SerializedName("manufacturer") val manufacturer: String = Build.MANUFACTURER ?: "",
    @SerializedName("os_version") val osVersion: String = Build.VERSION.RELEASE ?: "",
    @SerializedName("api_level") val apiLevel: Int = Build.VERSION.SDK_INT,
)

data class DeviceIdRequest(
    @SerializedName("device_fingerprint_data") val deviceFingerprintData: DeviceFingerprintData,
)

/**
 * The refresh token comes from an earlier DeviceIdResponse and travels with a freshly built
 * fingerprint.
 */
data class DeviceIdRefreshRequest(
    @SerializedName("device_fingerprint_data") val deviceFingerprintData: DeviceFingerprintData,
    @SerializedName("device_refresh_token") val deviceRefreshToken: String,
)

/**
 * Gson skips Kotlin constructors, so a key missing from the reply leaves these non-null fields
 * null despite their types.
 */
data class DeviceIdResponse(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_refresh_token") val deviceRefreshToken: String,
)
