/*
 * Declares the form-encoded POST that commits a Google purchase, with one form field per
 * parameter. It returns the raw Retrofit Response so the caller can check the HTTP status before
 * reading the body.
 */
package googlepay

import retrofit2.http.Field as c_2
import retrofit2.http.FormUrlEncoded as e_2
import retrofit2.http.POST as o_2
import retrofit2.Response as G_2
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse

internal interface PaymentApi {
    /**
     * Retrofit omits any nullable field whose value is null. The flag field is sent as "1" unless
     * a caller passes a different value.
     */
    @e_2
    @o_2("/api/msdk/v2/pay/google/commit")
    suspend fun commitPayment(
        @c_2("access_token") accessToken: String,
        @c_2("open_id") openId: String,
        @c_2("client_type") clientType: String,
        @c_2("app_server_id") appServerId: String,
        @c_2("app_role_id") appRoleId: String,
        @c_2("purchase_data") purchase_data: String,
        @c_2("quantity") quantity: String,
        @c_2("data_signature") dataSignature: String,
        @c_2("user_region") userRegion: String?,
        @c_2("display_local_currency") displayLocalCurrency: String?,
        @c_2("display_local_currency_amount") displayLocalCurrencyAmount: Long?,
        @c_2("game_data") gameData: String?,
        @c_2("flag") useGoogleAniTest: String = "1"
    ): @JvmSuppressWildcards G_2<CommitPaymentResponse>
}
