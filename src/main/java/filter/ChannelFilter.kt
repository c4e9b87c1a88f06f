package filter

import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import result.ShareResult

/** Picks channels and denominations out of a pricing reply. */
object ChannelFilter {
    /** Each channel keeps only its denominations that carry no rebate card. */
    fun filterNonRebate(channels: List<PaymentChannel>): List<PaymentChannel> =
        channels.map { channel -> channel.copy(channel.items.filter { it.rebateCardId == 0L }) }

    /** The first channel, or NoChannels when there is none. */
    fun firstChannel(channels: List<PaymentChannel>): ShareResult<PaymentChannel> =
        channels.firstOrNull()?.let { ShareResult.Success(it) } ?: ShareResult.Failure(PaymentError.NoChannels)
}
