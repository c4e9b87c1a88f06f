/*
 * Declares the Retrofit endpoints of a payment service covering prices, items, rebates, events,
 * purchase eligibility and rebate redemption. Each method is a suspend call that Retrofit turns
 * into an HTTP request: a GET with query parameters, or a form-encoded POST with fields. Each
 * returns the raw Response, so callers read status codes and error bodies themselves instead of
 * catching HTTP errors. Parameters typed String? are left out of the request when passed null.
 */
package googlepay

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import com.ixtefen.sdk.android.payment.api.response.AppItemResponse
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.api.response.EventPricingResponse
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse
import com.ixtefen.sdk.android.payment.api.response.PaymentBaseResponse
import com.ixtefen.sdk.android.payment.api.response.PaymentEligibilityResponse
import com.ixtefen.sdk.android.payment.api.response.PricingResponse
import com.ixtefen.sdk.android.payment.api.response.RebateOptionsResponse
import com.ixtefen.sdk.android.payment.api.response.RedeemResponse

import retrofit2.Response

/**
 * Retrofit builds the implementation from these annotations. Every path begins with a slash, so it
 * resolves against the host of the base URL and drops any path segment the base URL carries.
 */
internal interface PaymentApi2 {
    /**
     * Returns prices for one user, app, server role and channel. Each of the three id filters is
     * sent only when non-null, and the access token travels in the query string rather than a
     * header.
     */
    @GET("/api/msdk/v2/info/pricing")
    suspend fun getPricing(
            @Query("access_token") accessToken: String,
            @Query("locale") locale: String,
            @Query("app_id") appId: String,
            @Query("open_id") openId: String,
            @Query("source") source: String,
            @Query("platform") platform: String,
            @Query("client_type") clientType: String,
            @Query("app_server_id") appServerId: String,
            @Query("app_role_id") appRoleId: String,
            @Query("for_channel_id") forChannelId: String,
            @Query("for_item_ids") itemIds: String?,
            @Query("for_rebate_ids") rebateIds: String?,
            @Query("for_app_item_ids") forAppItemIds: String?,
    ): Response<PricingResponse>

    /**
     * Takes the same identity parameters as getPricing but without the channel and the item or
     * rebate filters, so only app item ids can narrow this request.
     */
    @GET("/api/msdk/v2/info/app-items")
    suspend fun getAppItems(
            @Query("access_token") accessToken: String,
            @Query("locale") locale: String,
            @Query("app_id") appId: String,
            @Query("open_id") openId: String,
            @Query("source") source: String,
            @Query("platform") platform: String,
            @Query("client_type") clientType: String,
            @Query("app_server_id") appServerId: String,
            @Query("app_role_id") appRoleId: String,
            @Query("for_app_item_ids") forAppItemIds: String?,
    ): Response<AppItemResponse>

    /**
     * Unlike the pricing calls, this takes no source and lists its parameters in a different
     * order. Retrofit binds each parameter by its annotation name, not its position, so the order
     * does not matter.
     */
    @GET("/api/msdk/v2/info/rebates")
    suspend fun getRebates(
            @Query("access_token") accessToken: String,
            @Query("open_id") openId: String,
            @Query("app_id") appId: String,
            @Query("platform") platform: String,
            @Query("client_type") clientType: String,
            @Query("app_server_id") appServerId: String,
            @Query("app_role_id") appRoleId: String,
            @Query("locale") locale: String,
            @Query("for_rebate_ids") forRebateIds: String?,
    ): Response<RebateOptionsResponse>

    /**
     * Needs no access token or user identity, only the app, the region and a version string.
     */
    @GET("/api/msdk/v2/info/event/config")
    suspend fun getEventConfig(
            @Query("app_id") appId: String,
            @Query("user_region") userRegion: String,
            @Query("version") version: String,
    ): Response<LessIsMoreEventsResponse>

    /**
     * uid and topupLimit are nullable and dropped from the query when null; every other parameter
     * is always sent.
     */
    @GET("/api/msdk/v2/pay/eligibility")
    suspend fun checkEligibility(
            @Query("access_token") accessToken: String,
            @Query("open_id") openId: String,
            @Query("platform") platform: String,
            @Query("uid") uid: String?,
            @Query("user_region") userRegion: String,
            @Query("local_currency") localCurrency: String,
            @Query("item_id") itemId: String,
            @Query("topup_limit") topupLimit: String?,
            @Query("app_id") appId: String,
            @Query("client_type") clientType: String,
            @Query("channel_id") channelId: String,
    ): Response<PaymentEligibilityResponse>

    /**
     * As a form-encoded POST, the token and ids go in the request body. It posts the item, event,
     * channel and region to the event init endpoint.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/pay/event/init")
    suspend fun initEvent(
            @Field("access_token") accessToken: String,
            @Field("app_id") appId: String,
            @Field("client_type") clientType: String,
            @Field("app_server_id") appServerId: String,
            @Field("app_role_id") appRoleId: String,
            @Field("source") source: String,
            @Field("open_id") openId: String,
            @Field("item_id") itemId: String,
            @Field("event_id") eventId: String,
            @Field("for_channel_id") forChannelId: String,
            @Field("user_region") userRegion: String,
    ): Response<EventInitResponse>

    /**
     * Mirrors initEvent's fields but replaces user_region with event_txn_id. The reply is only the
     * base response type.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/pay/event/cancel")
    suspend fun cancelEvent(
            @Field("access_token") accessToken: String,
            @Field("app_id") appId: String,
            @Field("client_type") clientType: String,
            @Field("app_server_id") appServerId: String,
            @Field("app_role_id") appRoleId: String,
            @Field("source") source: String,
            @Field("open_id") openId: String,
            @Field("item_id") itemId: String,
            @Field("event_id") eventId: String,
            @Field("for_channel_id") forChannelId: String,
            @Field("event_txn_id") eventTxnId: String,
    ): Response<PaymentBaseResponse>

    /**
     * Sends the rebate card id with no app id or open id; a null rebateCardId is left out of the
     * form body.
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/rebates/redeem")
    suspend fun redeemRebate(
            @Field("access_token") accessToken: String,
            @Field("client_type") clientType: String,
            @Field("app_server_id") appServerId: String,
            @Field("app_role_id") appRoleId: String,
            @Field("rebate_card_id") rebateCardId: String?,
    ): Response<RedeemResponse>

    /**
     * Takes the full identity set plus channel and region but, unlike getPricing, has no id
     * filters.
     */
    @GET("/api/msdk/v2/info/event/pricing")
    suspend fun getEventPricing(
            @Query("access_token") accessToken: String,
            @Query("open_id") openId: String,
            @Query("app_id") appId: String,
            @Query("client_type") clientType: String,
            @Query("app_server_id") appServerId: String,
            @Query("app_role_id") appRoleId: String,
            @Query("platform") platform: String,
            @Query("source") source: String,
            @Query("locale") locale: String,
            @Query("for_channel_id") forChannelId: String,
            @Query("user_region") userRegion: String,
    ): Response<EventPricingResponse>

}
