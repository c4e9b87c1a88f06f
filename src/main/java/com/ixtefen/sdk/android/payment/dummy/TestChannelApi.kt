/*
 * Sends a test-channel purchase commit to the server as a form POST and returns the outcome as a
 * ShareResult. The companion fills the form from the auth token and purchase params, with a fixed
 * transaction id. It runs the call inside safeApiCall on the IO dispatcher and extracts the
 * response body. A body whose result code is not success becomes a Failure built from its code and
 * error text.
 */
package com.ixtefen.sdk.android.payment.dummy

import app.response.ResponseValidator.extractBody
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import core.AppContextHolder
import errors.ErrorFactory
import result.ShareResult
import result.safeApiCall
import kotlinx.coroutines.Dispatchers
import config.AppIdProvider
import kotlinx.coroutines.withContext
import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface TestChannelApi {
    companion object ServiceHolder {
        /**
         * Builds a new service from the COMMON-module Retrofit instance on every commit; nothing
         * is cached between calls.
         */
        private fun createApi(): TestChannelApi {
            return RetrofitFactory.retrofitFor(ModuleType.COMMON).create(TestChannelApi::class.java)
        }

        /**
         * A null openId is sent as an empty string, and the numeric role and server ids are sent
         * as their string forms.
         */
        suspend fun commitTestPayment(
            token: AuthToken,
            params: PurchaseRequestParams,
        ) = safeApiCall {
            // The request and response parsing run on the dispatcher from Dispatchers.IO rather
            // than the caller's context.
            withContext(Dispatchers.IO) {
                (
                    createApi().commitPayment(
                        accessToken = token.accessToken,
                        openId = token.openId ?: "",
                        platform = token.loginPlatform,
                        roleId = params.roleId.toString(),
                        serverId = params.serverId.toString(),
                        itemId = params.itemId,
                        userRegion = params.region,
                        transactionId = "999999",
                    )
                )!!.extractBody({ it }, null).let {
                    // Success is judged by the response's result code.
                    if (it is ShareResult.Success && !it.value.isSuccess()) ShareResult.Failure(ErrorFactory.create(it.value.code, it.value.error)) else it
                }
            }
        }
    }


    /**
     * The defaulted fields (client type 2, app id, package name as bundle id, receipt) are
     * evaluated on each call, so callers pass only user, item and transaction values.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/pay/test-channel/commit")
    suspend fun commitPayment(
        @Field("access_token") accessToken: String,
        @Field("open_id") openId: String,
        @Field("platform") platform: Int,
        @Field("app_role_id") roleId: String,
        @Field("app_server_id") serverId: String,
        @Field("item_id") itemId: String,
        @Field("user_region") userRegion: String,
        @Field("client_type") clientType: Int = 2,
        @Field("app_id") appId: String = AppIdProvider.getAppId(),
        @Field("bundle_id") bundId: String = AppContextHolder.context.packageName,
        @Field("receipt") receipt: String = "dummyChannel",
        @Field("transaction_id") transactionId: String
    ): Response<CommitPaymentResponse>?
}
