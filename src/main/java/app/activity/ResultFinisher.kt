/*
 * Starts an Activity after registering a result callback for its intent. On the launched side, it
 * hands an ActivityResult to ResultCallbacks and then finishes; finishCanceled sends
 * RESULT_CANCELED with no data intent.
 */
package app.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import ui.ActivityLauncher
import result.ShareResult

/**
 * Activity 结果回传帮助类
 *
 * 通过 [finishCanceled] / [finishWithResult] 向调用方返回结果并关闭 Activity。
 */
class ResultFinisher(private val activity: Activity) {
    companion object {
        /**
         * 注册结果回调后启动 Activity
         */
        fun launch(activity: Activity, intent: Intent, callback: ActivityResultCallback<ActivityResult>): ShareResult<Unit> {
            // Registering before starting means the callback is in place before the launched
            // activity can deliver.
            ResultCallbacks.register(activity, intent, callback)
            return ActivityLauncher.start(activity, intent)
        }
    }

    /**
     * 取消操作并关闭 Activity
     */
    fun finishCanceled() {
        finishWithResult(ActivityResult(Activity.RESULT_CANCELED, null))
    }

    /**
     * 向调用方回传结果并关闭 Activity
     */
    fun finishWithResult(result: ActivityResult) {
        // The result goes to ResultCallbacks, not Activity.setResult.
        ResultCallbacks.deliver(activity, result)
        activity.finish()
    }
}
