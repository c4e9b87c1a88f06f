/*
 * Routes values to one observer per Activity class: senders push into a buffered channel keyed by
 * the class's simple name, and a coroutine in the activity's scope drains it on the main thread.
 * Only observeResult creates an entry, so values reported before it are discarded. A lifecycle
 * callback removes and closes the entry once the activity is finishing, and clear does the same on
 * demand.
 */
package app.activity

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import lifecycle.DumpResultListener
import logging.LogUtils
import ui.observeLifecycle

/**
 * Activity 数据持有器。
 *
 * 按 Activity 类名为每个 Activity 保存一个带缓冲的 Channel，
 * 并在 Activity 的协程作用域中将数据分发给观察者。
 *
 * 当目标 Activity 结束（[ActivityEntry.onActivityFinishing]，isFinishing == true）时，
 * 自动关闭 Channel 并从存储中移除。配置变更等非结束情况不会触发清理。
 */
abstract class ActivityDataHolder {

    /**
     * A class with no simple name maps to the empty-string key, so all such classes share one
     * entry, as do two live instances of the same class.
     */
    private val entries = ConcurrentHashMap<String, ActivityEntry>()

    private fun getOrCreateEntry(simpleName: String): ActivityEntry {
        return entries.getOrPut(simpleName) { ActivityEntry() }
    }

    fun isEmpty(): Boolean = entries.isEmpty()

    /**
     * 向已注册的 Activity 发送数据，发送失败时记录日志。
     */
    fun reportDroppedData(activity: Activity, value: Any?) {
        val key = activity::class.simpleName ?: ""
        val entry = entries[key] ?: return
        // trySend never suspends; it fails when the buffer is full or the channel is closed, and
        // the value is then lost.
        val dropped = entry.sendResult(value)
        if (dropped.isFailure) {
            LogUtils.warn(
                "Activity data dropped for '$key'",
            )
        }
    }

    /**
     * 注册观察者。Activity 结束时（[ActivityEntry.onActivityFinishing]）自动取消并移除。
     */
    fun observeResult(activity: Activity, onResult: (Any?) -> Unit) {
        val simpleName = activity::class.simpleName ?: ""
        getOrCreateEntry(simpleName).observe(activity, onResult)
    }

    /**
     * 手动移除并关闭指定 Activity 的数据。
     */
    fun clear(activity: Activity) {
        val key = activity::class.simpleName ?: ""
        entries.remove(key)?.close()
    }

    /**
     * 单个 Activity 的数据通道与观察者。
     */
    private inner class ActivityEntry {
        /**
         * Values sent before the collector starts wait here until it is launched.
         */
        private val resultFlow by lazy {
            Channel<Any?>(Channel.BUFFERED)
        }

        private var listenerRegistration: DumpResultListener.Registration? = null
        private var job: Job? = null

        fun sendResult(value: Any?): ChannelResult<Unit> {
            return resultFlow.trySend(value)
        }

        private fun ActivityEntry.onActivityFinishing(activity: Activity) {
            if (activity.isFinishing) {
                val key = activity::class.simpleName ?: ""
                entries.remove(key)?.close()
            }
        }

        fun observe(activity: Activity, onResult: (Any?) -> Unit) {
            // Unregistering and cancelling first makes a repeat observe replace the earlier
            // callback and collector instead of adding a second one.
            listenerRegistration?.unregister()
            listenerRegistration = activity.observeLifecycle {
                onActivityFinishing(it)
            }

            job?.cancel()
            // runCatching is applied per value, so one throwing callback does not end collection.
            job = activity.scopeOf().launch(Dispatchers.Main) {
                resultFlow.receiveAsFlow().collect { input ->
                    runCatching { onResult(input) }
                }
            }
        }

        /**
         * Values still buffered are never handed to onResult once the job is cancelled.
         */
        fun close() {
            listenerRegistration?.unregister()
            job?.cancel()
            resultFlow.close()
        }
    }
}
