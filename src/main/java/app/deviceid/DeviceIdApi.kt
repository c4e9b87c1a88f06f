/*
 * Declares two device-ID endpoints for Retrofit and exposes coroutine helpers that call them. Each
 * helper first checks PrivacyPolicyManager, and without consent it returns a Failure carrying
 * IfPrivacyPolicyNotAccepted before any fingerprint data is collected or a client is built.
 * Otherwise it gathers fingerprint data, creates the API and sends the request. It then validates
 * the Response with DefaultResponseHandler inside safeApiCall and maps that outcome with
 * mapResult.
 */
package app.deviceid

import errors.ErrorCodes
import errors.mapResult
import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import privacy.PrivacyPolicyManager
import app.response.DefaultResponseHandler
import app.response.ResponseValidator
import result.ShareResult
import result.safeApiCall
import com.ixtefen.sdk.android.deviceId.api.DeviceFingerprintData
import com.ixtefen.sdk.android.deviceId.api.DeviceIdRefreshRequest
import com.ixtefen.sdk.android.deviceId.api.DeviceIdRequest
import com.ixtefen.sdk.android.deviceId.api.DeviceIdResponse
import com.ixtefen.sdk.android.model.DataResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit API interface for device ID operations.
 */
interface DeviceIdApi {

    /**
     * Both endpoints return the raw Response so that ResponseValidator can inspect it before the
     * DataResponse payload is used.
     */
    @POST("/device/api/v1/android/device-id:generate")
    suspend fun generateDeviceId(
        @Body request: DeviceIdRequest
    ): Response<DataResponse<DeviceIdResponse>>

    /**
     * Uses the same response envelope as generate; only the request differs, because it adds the
     * refresh token.
     */
    @POST("/device/api/v1/android/device-id:refresh")
    suspend fun refreshDeviceId(
        @Body request: DeviceIdRefreshRequest
    ): Response<DataResponse<DeviceIdResponse>>

    companion object {

        /**
         * Create and return a DeviceIdApi instance.
         */
        private fun createApi(): DeviceIdApi {
            // A new DeviceIdApi proxy is built on every request from the Retrofit instance for
            // ModuleType.COMMON.
            val retrofit = RetrofitFactory.retrofitFor(ModuleType.COMMON)
            return retrofit.create(DeviceIdApi::class.java)
        }

        /**
         * Generate device ID if privacy policy is accepted.
         * Returns Failure IfPrivacyPolicyNotAccepted if user hasn't accepted privacy policy.
         */
        suspend fun requestDeviceId(
            getFingerprintData: () -> DeviceFingerprintData = { DeviceFingerprintData() }
        )= if (!PrivacyPolicyManager.isAgreed()) {
            // The explicit type argument fixes the type of the whole if-expression, since the
            // function declares no return type.
            ShareResult.Failure<DeviceIdResponse>(ErrorCodes.IfPrivacyPolicyNotAccepted)
        } else {
            // The supplier runs outside safeApiCall, so any exception it throws is not handled by
            // safeApiCall.
            val fingerprintData = getFingerprintData()
            safeApiCall {
                ResponseValidator.validate(
                    createApi().generateDeviceId(
                        DeviceIdRequest(deviceFingerprintData = fingerprintData)
                    ),
                    DefaultResponseHandler,
                    null
                )
            }.mapResult()
        }

        /**
         * Refresh device ID with existing token.
         */
        suspend fun requestRefreshedDeviceId(
            refreshToken: String,
            getFingerprintData: () -> DeviceFingerprintData = { DeviceFingerprintData() }
        ) = if (!PrivacyPolicyManager.isAgreed()) {
            ShareResult.Failure<DeviceIdResponse>(ErrorCodes.IfPrivacyPolicyNotAccepted)
        } else {
            val fingerprintData = getFingerprintData()
            safeApiCall {
                // The refreshToken is sent unchanged as deviceRefreshToken.
                ResponseValidator.validate(
                    createApi().refreshDeviceId(
                        DeviceIdRefreshRequest(
                            deviceFingerprintData = fingerprintData,
                            deviceRefreshToken = refreshToken
                        )
                    ),
                    DefaultResponseHandler,
                    null
                )
            }.mapResult()
        }
    }
}
