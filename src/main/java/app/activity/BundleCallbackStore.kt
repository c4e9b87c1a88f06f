package app.activity

import android.app.Activity
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap

/**
 * 基于 Bundle 的回调存储工具
 *
 * 回调对象只保存在内存中，Bundle 中只保存用于取回它的 Key。
 */
abstract class BundleCallbackStore {
    private val callbacks = ConcurrentHashMap<String, Any?>()

    /**
     * 获取回调的 Key
     */
    private fun getCallbackKey(bundle: Bundle): String? {
        return bundle.getString(BundleCallbackStore.EXTRA_CALLBACK_KEY)
    }

    /**
     * 获取回调实例
     */
    fun getCallback(bundle: Bundle): Any? {
        val callbackKey = getCallbackKey(bundle)
        // Reading does not remove the entry. It stays in memory until removeCallback is called.
        return callbackKey?.let { callbacks[it] }
    }

    /**
     * 保存回调
     *
     * 将回调以 `ClassName:HashCode` 为 Key 暂存于内存中，并在 Bundle 中保存该 Key，
     * 以便之后通过 [getCallback] 还原。
     */
    fun saveCallback(activity: Activity, bundle: Bundle, callback: Any?) {
        // The key is built from the activity only, so a second save for the same activity replaces
        // the earlier callback.
        val key = "${activity::class.simpleName ?: ""}:${activity.hashCode()}"
        if (callback == null) callbacks.remove(key) else callbacks[key] = callback

        bundle.putString(BundleCallbackStore.EXTRA_CALLBACK_KEY, key)
    }

    /**
     * 主动清除已保存的回调
     *
     * [getCallback] 不会自动删除回调。
     */
    fun removeCallback(bundle: Bundle) {
        // Only the entry whose key is stored in this bundle is removed.
        val key = getCallbackKey(bundle)
        key?.let { callbacks.remove(it) }
    }

    companion object {
        /**
         * 用于在 Bundle 中保存回调 Key 的字段名
         */
        const val EXTRA_CALLBACK_KEY = "EXTRA_CALLBACK_KEY"
    }
}
