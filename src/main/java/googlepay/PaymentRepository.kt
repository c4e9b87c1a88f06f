package googlepay

import A1.ModuleType
import A1.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse
import com.ixtefen.sdk.android.payment.api.response.toAppItems
import com.ixtefen.sdk.android.payment.model.InternalPaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.InternalPurchaseRequestParams
import f2.ErrorCodes
import i2.toShareResult
import java.util.Locale
import k1.RequestExecutor
import k1.ShareResult
import u6.i_2
import w1.CoroutineDispatchers
import x1.ErrorFactory
import x1.validate
import z2.AppIdProvider
import z2.LocaleProvider

/**
 * Each method runs its call inside RequestExecutor.execute within i_2.g, passing
 * CoroutineDispatchers.io(). Every authenticated request sends credentialVersion "2" and the
 * client id from AppIdProvider.
 */
internal class PaymentRepository {
  /**
   * Called at the start of every request, so no PaymentApi2 instance is held in a field; every
   * request uses the COMMON module's Retrofit.
   */
  private fun createApi(): PaymentApi2 =
      RetrofitFactory.getRetrofit(ModuleType.COMMON).create(PaymentApi2::class.java)

  /**
   * Sends loginPlatform as platform, where fetchAppItems and fetchRebateOptions send
   * originalPlatform; the response is mapped using the requested channelId.
   */
  suspend fun fetchPricing(
      authToken: AuthToken,
      params: InternalPaymentInfoRequestParams,
  ) =
      i_2.g(CoroutineDispatchers.io()) {
        RequestExecutor.execute {
          createApi()
              .getPricing(
                  authToken = authToken.accessToken,
                  locale = LocaleProvider.code(params.locale),
                  appId = AppIdProvider.getClientId(),
                  openId = authToken.openId.orEmpty(),
                  sdkVersion = AppIdProvider.getSdkVersion().toString(),
                  platform = authToken.loginPlatform.toString(),
                  credentialVersion = "2",
                  serverId = params.serverId.toString(),
                  roleId = params.roleId.toString(),
                  channelId = params.channelId,
                  itemIds = params.itemIds.join(","),
                  rebateIds = params.rebateIds.join(","),
                  appItemIds = params.appItemIds.join(","))
              .validate({ it.toPaymentChannelList(params.channelId) }, null)
        }
      }

  suspend fun fetchAppItems(
      authToken: AuthToken,
      serverId: Long,
      roleId: Long,
      locale: Locale,
      itemIds: List<String>,
  ) =
      i_2.g(CoroutineDispatchers.io()) {
        RequestExecutor.execute {
          createApi()
              .getAppItems(
                  authToken = authToken.accessToken,
                  locale = LocaleProvider.code(locale),
                  appId = AppIdProvider.getClientId(),
                  openId = authToken.openId.orEmpty(),
                  sdkVersion = AppIdProvider.getSdkVersion().toString(),
                  originalPlatform = authToken.originalPlatform.toString(),
                  credentialVersion = "2",
                  serverId = serverId.toString(),
                  roleId = roleId.toString(),
                  itemIds = itemIds.join(","))
              .validate({ it.data.toAppItems() }, null)
        }
      }

  suspend fun fetchRebateOptions(
      authToken: AuthToken,
      serverId: Long,
      roleId: Long,
      locale: Locale,
      itemIds: List<String>,
  ) =
      i_2.g(CoroutineDispatchers.io()) {
        RequestExecutor.execute {
          createApi()
              .getRebates(
                  authToken = authToken.accessToken,
                  openId = authToken.openId.orEmpty(),
                  appId = AppIdProvider.getClientId(),
                  originalPlatform = authToken.originalPlatform.toString(),
                  credentialVersion = "2",
                  serverId = serverId.toString(),
                  roleId = roleId.toString(),
                  locale = LocaleProvider.code(locale),
                  itemIds = itemIds.join(","),
              )
              .validate({ it.rebates.map { it.toModel() } }, null)
        }
      }

  /**
   * A null userId stays null rather than becoming the text "null"; rebateId and code are sent
   * exactly as given.
   */
  suspend fun fetchDeliveryStatus(
      authToken: AuthToken,
      rebateId: String,
      code: String,
      userId: Long?,
  ) =
      i_2.g(CoroutineDispatchers.io()) {
        RequestExecutor.execute {
          createApi()
              .redeemRebate(
                  authToken = authToken.accessToken,
                  credentialVersion = "2",
                  rebateId = rebateId,
                  code = code,
                  userId = userId?.toString(),
              )
              .validate({ it }, null)
        }
      }

  /**
   * The quantity follows the same rule: null stays null, 3 is sent as "3". The platform here comes
   * from originalPlatform.
   */
  suspend fun fetchTransactionInfo(
      authToken: AuthToken,
      itemId: String,
      params: InternalPurchaseRequestParams,
      eventId: String,
      eventTxnId: String,
      quantity: Int?,
  ) =
      i_2.g(CoroutineDispatchers.io()) {
        // The openId is dereferenced with !! here, so a null openId throws instead of being sent
        // as an empty string as in the other requests.
        RequestExecutor.execute {
          createApi()
              .checkEligibility(
                  authToken = authToken.accessToken,
                  openId = authToken.openId!!.toString(),
                  platform = authToken.originalPlatform.toString(),
                  region = params.region,
                  itemId = itemId,
                  eventId = eventId,
                  eventTxnId = eventTxnId,
                  quantity = quantity?.toString(),
                  appId = AppIdProvider.getClientId(),
                  credentialVersion = "2",
                  channelId = params.channelId,
              )
              .toShareResult()
        }
      }

  /**
   * The itemId is sent as channelOfferingId and the eventId as clientEventId.
   */
  suspend fun fetchOrderDetails(
      authToken: AuthToken,
      params: InternalPurchaseRequestParams,
  ) =
      i_2.g(CoroutineDispatchers.io()) {
        RequestExecutor.execute {
          createApi()
              .initEvent(
                  authToken = authToken.accessToken,
                  appId = AppIdProvider.getClientId(),
                  credentialVersion = "2",
                  serverId = params.serverId.toString(),
                  roleId = params.roleId.toString(),
                  sdkVersion = AppIdProvider.getSdkVersion().toString(),
                  openId = authToken.openId.orEmpty(),
                  channelOfferingId = params.itemId,
                  clientEventId = params.eventId,
                  channelId = params.channelId,
                  region = params.region)
              .toShareResult()
        }
      }

  /**
   * Like fetchPricing, this sends loginPlatform; the validated body is returned without mapping.
   */
  suspend fun fetchPaymentOptions(
      authToken: AuthToken,
      params: InternalPaymentInfoRequestParams,
  ) =
      i_2.g(CoroutineDispatchers.io()) {
        RequestExecutor.execute {
          createApi()
              .getEventPricing(
                  authToken = authToken.accessToken,
                  openId = authToken.openId.orEmpty(),
                  appId = AppIdProvider.getClientId(),
                  credentialVersion = "2",
                  serverId = params.serverId.toString(),
                  roleId = params.roleId.toString(),
                  platform = authToken.loginPlatform.toString(),
                  sdkVersion = AppIdProvider.getSdkVersion().toString(),
                  locale = LocaleProvider.code(params.locale),
                  channelId = params.channelId,
                  region = params.region)
              .validate({ it }, null)
        }
      }

  /**
   * Calls cancelEvent with the same ids as fetchOrderDetails, plus params.eventTxnId sent as tx.
   */
  suspend fun fetchPurchaseStatus(authToken: AuthToken, params: InternalPurchaseRequestParams) =
      i_2.g(CoroutineDispatchers.io()) {
        RequestExecutor.execute {
          createApi()
              .cancelEvent(
                  authToken = authToken.accessToken,
                  appId = AppIdProvider.getClientId(),
                  credentialVersion = "2",
                  serverId = params.serverId.toString(),
                  roleId = params.roleId.toString(),
                  sdkVersion = AppIdProvider.getSdkVersion().toString(),
                  openId = authToken.openId.orEmpty(),
                  channelOfferingId = params.itemId,
                  clientEventId = params.eventId,
                  channelId = params.channelId,
                  tx = params.eventTxnId)
              .toShareResult()
        }
      }

  /**
   * Fetches the event configuration; a non-empty error in the response is turned into a failure.
   */
  suspend fun fetchStatus(eventId: String, selection: String): ShareResult<LessIsMoreEventsResponse> = i_2.g(CoroutineDispatchers.io()) {
    // This request sends no auth token or openId, only the client id, eventId and selection.
    val result = RequestExecutor.execute {
      createApi()
        .getEventConfig(appId = AppIdProvider.getClientId(), eventId = eventId, selection = selection)
        .validate({ it }, null)
    }

    // This when has no else branch, so it compiles only while Success and Failure are the only
    // ShareResult subtypes; a new subtype must be handled here.
    when (result) {
        is ShareResult.Success<LessIsMoreEventsResponse> -> {
            // The error text becomes the debug message under ErrorCodes.GENERIC; an empty string
            // counts as no error, and a Failure from the request passes through unchanged.
            if (result.data.error.isNotEmpty()) {
                ShareResult.Failure(
                    exception = ErrorFactory.create(
                        errorCode = ErrorCodes.GENERIC,
                        debugMessage = result.data.error,
                    )
                )
            } else {
                ShareResult.Success(result.data)
            }
        }
        is ShareResult.Failure -> result
    }
  }
}
