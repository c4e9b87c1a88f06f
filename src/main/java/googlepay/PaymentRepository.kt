/*
 * Wraps a remote payment and event HTTP API in suspend functions that each return a result
 * wrapper. Every method switches to Dispatchers.IO and builds a new API instance through
 * createApi. It then fills the request from the AuthToken, the request params and the global
 * providers, and runs the call inside safeApiCall. extractBody maps the body to the value the
 * caller gets. The class holds no fields, so the methods share no state, and nothing in this code
 * requires them to be called in a particular order.
 */
package googlepay

import app.network.call.ModuleType
import app.network.call.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse
import com.ixtefen.sdk.android.payment.api.response.toAppItems
import com.ixtefen.sdk.android.payment.model.InternalPaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.InternalPurchaseRequestParams
import errors.ErrorCodes
import app.response.ResponseValidator.extractBody
import java.util.Locale
import core.AppContextHolder
import result.safeApiCall
import result.ShareResult
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import errors.ErrorFactory
import config.AppIdProvider
import config.LocaleProvider

internal class PaymentRepository {
  /**
   * A new PaymentApi2 is created from the COMMON module's Retrofit instance on every request, so
   * no API object is kept between calls.
   */
  private fun createApi(): PaymentApi2 =
      RetrofitFactory.retrofitFor(ModuleType.COMMON).create(PaymentApi2::class.java)

  /**
   * Ids are sent as text: serverId 1001 becomes "1001". The three id lists are each passed through
   * join(","), and the body is mapped with toPaymentChannelList using the same channelId that was
   * sent as forChannelId. The platform comes from loginPlatform, not originalPlatform. A null
   * openId is sent as an empty string.
   */
  suspend fun fetchPricing(
      authToken: AuthToken,
      params: InternalPaymentInfoRequestParams,
  ) =
      withContext(Dispatchers.IO) {
        // The request and the body mapping both run inside safeApiCall, on the IO dispatcher. Its
        // result is the value of withContext, and so it is what this method returns.
        safeApiCall {
          createApi()
              .getPricing(
                  accessToken = authToken.accessToken,
                  locale = LocaleProvider.localeTag(params.locale),
                  appId = AppIdProvider.getAppId(),
                  openId = authToken.openId.orEmpty(),
                  source = AppContextHolder.sdkVersion(),
                  platform = authToken.loginPlatform.toString(),
                  clientType = "2",
                  appServerId = params.serverId.toString(),
                  appRoleId = params.roleId.toString(),
                  forChannelId = params.channelId,
                  itemIds = params.itemIds.join(","),
                  rebateIds = params.rebateIds.join(","),
                  forAppItemIds = params.appItemIds.join(","))
              .extractBody({ it.toPaymentChannelList(params.channelId) }, null)
        }
      }

  /**
   * This request uses the same fields as fetchPricing but sends no channel, item or rebate lists,
   * only forAppItemIds. It takes its platform from originalPlatform. The body's data is converted
   * with toAppItems.
   */
  suspend fun fetchAppItems(
      authToken: AuthToken,
      serverId: Long,
      roleId: Long,
      locale: Locale,
      itemIds: List<String>,
  ) =
      withContext(Dispatchers.IO) {
        safeApiCall {
          createApi()
              .getAppItems(
                  accessToken = authToken.accessToken,
                  locale = LocaleProvider.localeTag(locale),
                  appId = AppIdProvider.getAppId(),
                  openId = authToken.openId.orEmpty(),
                  source = AppContextHolder.sdkVersion(),
                  platform = authToken.originalPlatform.toString(),
                  clientType = "2",
                  appServerId = serverId.toString(),
                  appRoleId = roleId.toString(),
                  forAppItemIds = itemIds.join(","))
              .extractBody({ it.data.toAppItems() }, null)
        }
      }

  /**
   * The itemIds are sent as forRebateIds. Each entry of the response's rebates list is converted
   * with toModel, so the result keeps the response order and has one model per rebate.
   */
  suspend fun fetchRebateOptions(
      authToken: AuthToken,
      serverId: Long,
      roleId: Long,
      locale: Locale,
      itemIds: List<String>,
  ) =
      withContext(Dispatchers.IO) {
        safeApiCall {
          createApi()
              .getRebates(
                  accessToken = authToken.accessToken,
                  openId = authToken.openId.orEmpty(),
                  appId = AppIdProvider.getAppId(),
                  platform = authToken.originalPlatform.toString(),
                  clientType = "2",
                  appServerId = serverId.toString(),
                  appRoleId = roleId.toString(),
                  locale = LocaleProvider.localeTag(locale),
                  forRebateIds = itemIds.join(","),
              )
              .extractBody({ it.rebates.map { it.toModel() } }, null)
        }
      }

  /**
   * A null rebateCardId stays null rather than becoming the text "null"; the ids are sent
   * exactly as given.
   */
  suspend fun fetchDeliveryStatus(
      authToken: AuthToken,
      appServerId: String,
      appRoleId: String,
      rebateCardId: Long?,
  ) =
      withContext(Dispatchers.IO) {
        // This calls redeemRebate with only the token, client type, ids and rebate card. It sends
        // no appId, openId or locale, and it returns the response body unmapped.
        safeApiCall {
          createApi()
              .redeemRebate(
                  accessToken = authToken.accessToken,
                  clientType = "2",
                  appServerId = appServerId,
                  appRoleId = appRoleId,
                  rebateCardId = rebateCardId?.toString(),
              )
              .extractBody({ it }, null)
        }
      }

  /**
   * The top-up limit follows the same rule: null stays null, 3 is sent as "3". The platform here comes
   * from originalPlatform.
   */
  suspend fun fetchTransactionInfo(
      authToken: AuthToken,
      uid: String?,
      params: InternalPurchaseRequestParams,
      localCurrency: String,
      itemId: String,
      topupLimit: Int?,
  ) =
      withContext(Dispatchers.IO) {
        // This calls checkEligibility. uid is passed through as given, including null. userRegion
        // and channelId come from params, while itemId and localCurrency are separate arguments
        // rather than fields of params. The body is returned unmapped.
        safeApiCall {
          createApi()
              .checkEligibility(
                  accessToken = authToken.accessToken,
                  openId = authToken.openId!!.toString(),
                  platform = authToken.originalPlatform.toString(),
                  uid = uid,
                  userRegion = params.region,
                  localCurrency = localCurrency,
                  itemId = itemId,
                  topupLimit = topupLimit?.toString(),
                  appId = AppIdProvider.getAppId(),
                  clientType = "2",
                  channelId = params.channelId,
              )
              .extractBody({ it }, null)
        }
      }

  /**
   * The itemId and eventId are sent as item_id and event_id.
   */
  suspend fun fetchOrderDetails(
      authToken: AuthToken,
      params: InternalPurchaseRequestParams,
  ) =
      withContext(Dispatchers.IO) {
        // This calls initEvent. It sends no platform and no locale. The region is sent as
        // userRegion, and the body is returned as is.
        safeApiCall {
          createApi()
              .initEvent(
                  accessToken = authToken.accessToken,
                  appId = AppIdProvider.getAppId(),
                  clientType = "2",
                  appServerId = params.serverId.toString(),
                  appRoleId = params.roleId.toString(),
                  source = AppContextHolder.sdkVersion(),
                  openId = authToken.openId.orEmpty(),
                  itemId = params.itemId,
                  eventId = params.eventId,
                  forChannelId = params.channelId,
                  userRegion = params.region)
              .extractBody({ it }, null)
        }
      }

  /**
   * This calls getEventPricing. Like fetchPricing, it takes its platform from loginPlatform and
   * its locale from params.locale, but it sends no item or rebate ids; it sends userRegion
   * instead.
   */
  suspend fun fetchPaymentOptions(
      authToken: AuthToken,
      params: InternalPaymentInfoRequestParams,
  ) =
      withContext(Dispatchers.IO) {
        safeApiCall {
          createApi()
              .getEventPricing(
                  accessToken = authToken.accessToken,
                  openId = authToken.openId.orEmpty(),
                  appId = AppIdProvider.getAppId(),
                  clientType = "2",
                  appServerId = params.serverId.toString(),
                  appRoleId = params.roleId.toString(),
                  platform = authToken.loginPlatform.toString(),
                  source = AppContextHolder.sdkVersion(),
                  locale = LocaleProvider.localeTag(params.locale),
                  forChannelId = params.channelId,
                  userRegion = params.region)
              .extractBody({ it }, null)
        }
      }

  /**
   * Calls cancelEvent with the same ids as fetchOrderDetails, plus params.eventTxnId sent as event_txn_id.
   */
  suspend fun fetchPurchaseStatus(authToken: AuthToken, params: InternalPurchaseRequestParams) =
      withContext(Dispatchers.IO) {
        // Like every method except fetchStatus, this one sends clientType "2" as a fixed string.
        safeApiCall {
          createApi()
              .cancelEvent(
                  accessToken = authToken.accessToken,
                  appId = AppIdProvider.getAppId(),
                  clientType = "2",
                  appServerId = params.serverId.toString(),
                  appRoleId = params.roleId.toString(),
                  source = AppContextHolder.sdkVersion(),
                  openId = authToken.openId.orEmpty(),
                  itemId = params.itemId,
                  eventId = params.eventId,
                  forChannelId = params.channelId,
                  eventTxnId = params.eventTxnId)
              .extractBody({ it }, null)
        }
      }

  /**
   * Fetches the event configuration; a non-empty error in the response is turned into a failure.
   */
  suspend fun fetchStatus(userRegion: String, version: String): ShareResult<LessIsMoreEventsResponse> = withContext(Dispatchers.IO) {
    // This request sends no auth token or openId, only the client id, region and cached version.
    val result = safeApiCall {
      // The body is kept as LessIsMoreEventsResponse without mapping, so that the error field can
      // be inspected below.
      createApi()
        .getEventConfig(appId = AppIdProvider.getAppId(), userRegion = userRegion, version = version)
        .extractBody({ it }, null)
    }

    // The when is the last expression of the withContext block, so the branch that is taken
    // decides the returned ShareResult.
    when (result) {
        is ShareResult.Success<LessIsMoreEventsResponse> -> {
            // The error text becomes the debug message under ErrorCodes.UNKNOWN_ERROR; an empty string
            // counts as no error, and a Failure from the request passes through unchanged.
            if (result.data.error.isNotEmpty()) {
                ShareResult.Failure(
                    ErrorFactory.create(
                        ErrorCodes.UNKNOWN_ERROR,
                        result.data.error,
                    )
                )
            } else {
                // A new Success is built around the same response data, so the caller gets the
                // full response, including the empty error field.
                ShareResult.Success(result.data)
            }
        }
        is ShareResult.Failure -> result
    }
  }
}
