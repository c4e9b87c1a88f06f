/*
 * Tracks in-progress payments by user key, along with the last known server and role. startPayment
 * gets a key from the current session through loadUser, caches a PaymentRecord under it, and
 * schedules its removal when the starting activity is destroyed. Other callers look records up by
 * key, or take the most recent one, to set status and eligibility and to deliver results. Records
 * sit in a lock-guarded RecordCache, and lastUserInfo is guarded separately by a coroutine mutex.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import logging.LogUtils
import core.AppContextHolder
import result.ShareResult
import app.lifecycle.ActivityCallbacksRegistry
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.PaymentEligibility
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import session.SessionProvider
import storage.LoginIdentityStore

class PaymentManager private constructor(private val mediator: AbstractPaymentService) {
    data class LastUserInfo(val serverId: String, val roleId: String)

    /**
     * Keeps records by key along with the order the keys were added; both are changed only under
     * the lock so the map and list stay in step.
     */
    class RecordCache {
        private val lock = ReentrantLock()
        private val keyOrder = LinkedList<String>()
        private val records = HashMap<String, PaymentRecord>()

        fun getRecord(key: String): PaymentRecord? = lock.withLock { records[key] }

        /**
         * Returns the record for the most recently added key, or null when nothing is cached or
         * that key has no map entry left.
         */
        fun getLatestRecord(): PaymentRecord? = lock.withLock {
            keyOrder.lastOrNull()?.let { records[it] }
        }

        fun removeRecord(key: String): PaymentRecord? = lock.withLock {
            keyOrder.remove(key)
            records.remove(key)
        }

        /**
         * Putting an existing key replaces its record but appends the key to keyOrder again, and
         * removeRecord takes out only its first occurrence.
         */
        fun putRecord(key: String, record: PaymentRecord): PaymentRecord {
            lock.withLock {
                records[key] = record
                keyOrder.add(key)
            }
            return record
        }

        fun getRecordCount(): Int = lock.withLock { records.size }
    }

    class PaymentRecord(
        activity: Activity,
        val key: String,
        val itemId: String,
        private val price: Long,
        private val quantity: Long,
        private var callback: PaymentFacade.ResultCallback?,
    ) {
        private var activity: Activity? = activity

        /**
         * Starts at 0 and is written only on the main thread by updateStatus; notifyResult reports
         * it alongside eligibility.
         */
        private var status: Int = 0
        private var eligibility: PaymentEligibility? = null

        init {
            // Drops the activity and callback once the activity is destroyed, after which
            // notifyResult does nothing.
            ActivityCallbacksRegistry.onDestroyed(activity) { clearActivity() }
        }

        private fun clearActivity() {
            activity = null
            callback = null
        }

        suspend fun updateStatus(status: Int) {
            withContext(Dispatchers.Main) {
                this@PaymentRecord.status = status
            }
        }

        fun notifyResult(shareResult: ShareResult<*>) {
            callback?.onResult(shareResult, PaymentExtraInfo(eligibility, status))
        }

        fun setEligibility(eligibility: PaymentEligibility) {
            this.eligibility = eligibility
        }
    }

    /**
     * Both fields start as "0" until updateLastUser stores real values, and they are read and
     * written only under the mutex.
     */
    private var lastUserInfo = LastUserInfo("0", "0")
    private val cache: RecordCache by lazy { createCache() }
    private val mutex = Mutex()

    private fun createCache(): RecordCache {
        return RecordCache()
    }

    private fun removeWhenVisible(key: String, activity: Activity) {
        ActivityCallbacksRegistry.onDestroyed(activity) { removeRecord(key) }
    }

    companion object {
        fun create(mediator: AbstractPaymentService): PaymentManager {
            return PaymentManager(mediator)
        }
    }

    /**
     * Returns loadUser's result unchanged; a record is created only on success, keyed by the
     * loaded value.
     */
    suspend fun startPayment(
        activity: Activity,
        price: Long,
        quantity: Long,
        itemId: String,
        callback: PaymentFacade.ResultCallback?
    ) = withContext(Dispatchers.IO) {
        val result = loadUser()
        if (result is ShareResult.Success) {
            val key = result.value as String
            val paymentRecord = PaymentRecord(activity, key, itemId, price, quantity, callback)
            cache.putRecord(key, paymentRecord)
            // The record is cached before its removal on destroy is registered, and that is done
            // on the main thread.
            withContext(Dispatchers.Main) {
                removeWhenVisible(key, activity)
            }
        }
        result
    }

    /**
     * Refreshes payment info through the mediator even when no record was stored under the key.
     */
    fun removeRecord(key: String): PaymentRecord? {
        return cache.removeRecord(key).also {
            mediator.refreshPaymentInfo()
        }
    }

    /**
     * Builds the store key from the session's openId followed by the app package name; a null
     * openId throws at the !! assertion, and a session failure is returned with its error.
     */
    fun loadUser(): ShareResult<String> = when (val accessToken = SessionProvider.getTokenResult()) {
        is ShareResult.Success<AuthToken> -> {
            val keyPrefix = accessToken.value.openId!! + AppContextHolder.context.packageName
            LoginIdentityStore.load(keyPrefix)
        }
        is ShareResult.Failure -> {
            ShareResult.Failure(accessToken.error)
        }
    }

    suspend fun getLastUserInfo() = mutex.withLock { lastUserInfo }

    fun getRecord(key: String): PaymentRecord? = cache.getRecord(key)

    fun getRecordCount(): Int = cache.getRecordCount()

    fun getLatestRecord(): PaymentRecord? = cache.getLatestRecord()

    /**
     * Example: serverId 12 and roleId 5 become LastUserInfo("12", "5"); equal values skip the log
     * and the assignment, since data-class equality compares both fields.
     */
    suspend fun updateLastUser(serverId: Long, roleId: Long) = mutex.withLock {
        val tempUserInfo = LastUserInfo(serverId.toString(), roleId.toString())
        if (lastUserInfo != tempUserInfo) {
            LogUtils.debug("Updating last user info : $tempUserInfo")
            lastUserInfo = tempUserInfo
        }
    }

    /**
     * Null or empty keys, and keys with no cached record, are ignored.
     */
    suspend fun updateRecordStatus(key: String?, status: Int) {
        if (key.isNullOrEmpty()) return
        getRecord(key)?.updateStatus(status)
    }
}
