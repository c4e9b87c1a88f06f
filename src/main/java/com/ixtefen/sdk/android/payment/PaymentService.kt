/*
 * Mediator-facing payment API that is callback-based rather than suspending; server and role ids
 * travel as Long, and results arrive through ResultCallback or the PaymentFacade callbacks.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import java.util.Locale
import plugin.Plugin
import result.ResultCallback

/**
 * The payment operations a mediator offers; mediators are found through ServiceLoader under this
 * interface.
 */
interface PaymentService : Plugin {
    /**
     * This default accepts every id, so an implementation that does not override it claims any id
     * it is asked about.
     */
    override fun supports(id: Int): Boolean = true

    fun redeemItem(activity: Activity, serverId: Long, roleId: Long, callback: ResultCallback)

    fun purchase(activity: Activity, params: PurchaseRequestParams, callback: PaymentFacade.ResultCallback)

    fun redeemGift(activity: Activity, giftId: Long?, serverId: Long, roleId: Long, callback: ResultCallback)

    fun getPaymentChannels(activity: Activity, params: PaymentInfoRequestParams, callback: ResultCallback)

    fun getPaymentInfo(activity: Activity, params: PaymentInfoRequestParams, callback: ResultCallback)

    /**
     * The only operation here that answers through PaymentFacade.InitCallback.
     */
    fun initEvent(activity: Activity, params: PurchaseRequestParams, callback: PaymentFacade.InitCallback)

    fun showPaymentUnavailable(activity: Activity, title: String, params: PaymentInfoRequestParams, callback: PaymentFacade.ResultCallback)

    fun loadChannels(activity: Activity, callback: ResultCallback)

    fun bindRegion(activity: Activity, region: String, flag: Boolean, callback: ResultCallback)

    /**
     * The Locale is passed in with each call, alongside the server, role and the ids to look up.
     */
    fun getDenominationInfo(activity: Activity, serverId: Long, roleId: Long, locale: Locale, rebateIds: List<String>, callback: ResultCallback)

    fun getRebateOptions(activity: Activity, serverId: Long, roleId: Long, locale: Locale, itemIds: List<String>, callback: ResultCallback)
}
