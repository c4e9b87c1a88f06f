/*
 * Describes a completed payment transaction, given field by field or taken from a
 * CommitPaymentResponse plus a caller-supplied quantity. Equality and hashing cover all seven
 * fields.
 */
package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse

class TransactionInfo internal constructor(
    val transactionId: String,
    val quantity: Int,
    val remainingDays: Int,
    val rebateId: Long,
    val appPoints: Int,
    val name: String,
    val icon: String,
) {
    /**
     * transactionId comes from commitTxnId and rebateId from rebateCardId; quantity is the only
     * field not read from the response.
     */
    internal constructor(quantity: Int, response: CommitPaymentResponse) : this(
        transactionId = response.commitTxnId,
        quantity = quantity,
        remainingDays = response.remainingDays,
        rebateId = response.rebateCardId,
        appPoints = response.appPointAmount,
        name = response.itemName,
        icon = response.itemIconUrl
    )

    /**
     * Requires exactly the same runtime class, not just an instance check, before it compares
     * every field.
     */
    override fun equals(other: Any?) = this === other || (other?.javaClass == TransactionInfo::class.java &&
        transactionId == (other as TransactionInfo).transactionId &&
        quantity == other.quantity &&
        remainingDays == other.remainingDays &&
        rebateId == other.rebateId &&
        appPoints == other.appPoints &&
        name == other.name &&
        icon == other.icon)

    /**
     * Folds the fields in the same order as equals, using multiplier 31: with a transactionId hash
     * of 10 and a quantity of 2, the first two steps give 10, then 31*10+2 = 312.
     */
    override fun hashCode() = transactionId.hashCode().let {
        (31 * it) + quantity
    }.let {
        (31 * it) + remainingDays
    }.let {
        (31 * it) + rebateId.hashCode()
    }.let {
        (31 * it) + appPoints
    }.let {
        (31 * it) + name.hashCode()
    }.let {
        (31 * it) + icon.hashCode()
    }
}
