/*
 * Runs one share inside a proxy activity and turns its outcome into an activity result. startShare
 * puts the platform type and content into an intent and launches this activity through
 * ResultFinisher. onCreate reads them back, builds a delegate with ShareTaskFactory and executes
 * it, and onResult or a dismissal finishes the activity. deliverResult then turns the returned
 * ActivityResult and any ErrorReason extra into a ShareResult for the caller's callback.
 */
package com.ixtefen.sdk.android.share.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.share.model.ShareContent
import core.BuildUtils
import result.ResultCallback
import result.ShareResult
import errors.ErrorCodes
import errors.ErrorReason
import app.activity.ActivityResultRegistrar
import app.activity.ResultFinisher
import sharing.ShareTarget
import sharing.ShareTaskFactory
import activityutils.ResultFactory
import activityutils.onDismiss

/**
 * Shared implementation for sharing contents.
 */
class ShareProxyActivity : AppCompatActivity(), ShareTarget {

    private val resultCallerHelper = ActivityResultRegistrar(this)
    private val resultFinisher = ResultFinisher(this)

    @Suppress("DEPRECATION")
    fun getShareContent(): ShareContent? {
        val intent = intent

        // From API 33 the typed lookup is used. Older levels read an untyped Parcelable and return
        // null for anything that is not ShareContent.
        return if (BuildUtils.ShareVersionCheck.apiLevel() >= 33)
            intent.getParcelableExtra(EXTRA_CONTENT_KEY, ShareContent::class.java)
        else {
            val content = intent.getParcelableExtra<Parcelable>(EXTRA_CONTENT_KEY)
            if (content is ShareContent) content else null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Create the delegate upon onCreate
        val platformType = intent.getIntExtra(EXTRA_PLATFORM_TYPE_KEY, 0)
        val content = getShareContent()
        // 0 is getIntExtra's default, so a missing platform type fails the same way as missing
        // content.
        if (platformType == 0 || content == null) {
            onResult(ShareResult.Failure<Unit>(ErrorCodes.UNKNOWN_ERROR))
            return
        }

        // Listen to dismiss and finish
        onDismiss { resultFinisher.finishCanceled() }

        val delegate = ShareTaskFactory.create(this, resultCallerHelper, platformType, content)
        if (delegate != null) {
            //No delegateOperation previously, start sharing
            if (savedInstanceState == null) {
                delegate.execute(content)
            }
        } else {
            onResult(ShareResult.Failure<Unit>(ErrorCodes.UNKNOWN_ERROR))
        }
    }

    override fun onResult(result: ShareResult<*>) {
        // Success becomes RESULT_OK with no data, and Failure becomes RESULT_CANCELED with its
        // error stored under RESULT_ERROR_KEY.
        val data = when (result) {
            is ShareResult.Success -> ActivityResult(Activity.RESULT_OK, null)
            is ShareResult.Failure -> ActivityResult(
                Activity.RESULT_CANCELED,
                Intent().putExtra(RESULT_ERROR_KEY, result.error)
            )
        }
        resultFinisher.finishWithResult(data)
    }

    companion object {
        private const val EXTRA_PLATFORM_TYPE_KEY = "EXTRA_PLATFORM_TYPE_KEY"
        private const val EXTRA_CONTENT_KEY = "EXTRA_CONTENT_KEY"
        private const val RESULT_ERROR_KEY = "RESULT_ERROR_KEY"

        /**
         * Starts sharing the content via the given platform type
         */
        fun startShare(
            activity: Activity,
            platformType: Int,
            content: ShareContent,
            complete: ResultCallback
        ) {
            val intent = Intent(activity, ShareProxyActivity::class.java)
                .putExtra(EXTRA_PLATFORM_TYPE_KEY, platformType)
                .putExtra(EXTRA_CONTENT_KEY, content)

            //Start share proxy activity
            val startResult = ResultFinisher.launch(activity, intent, callback = { result ->
                deliverResult(complete, result)
            })
            // If the launch itself fails, the callback gets that failure directly, because no
            // activity result will arrive.
            if (startResult is ShareResult.Failure)
                complete.onResult(startResult)
        }

        @Suppress("DEPRECATION")
        private fun deliverResult(complete: ResultCallback, result: ActivityResult) {
            val data = result.data
            // A result without a data intent, such as a dismissal, yields a null error. On older
            // API levels, a value of the wrong type also yields null through the as? cast.
            val error = if (data == null) null
            else {
                if (BuildUtils.ShareVersionCheck.apiLevel() >= 33)
                    data.getSerializableExtra(RESULT_ERROR_KEY, ErrorReason::class.java)
                else {
                    data.getSerializableExtra(RESULT_ERROR_KEY) as? ErrorReason
                }
            }
            // The raw activity result, the success payload and the error, which may be null, are
            // passed to ResultFactory to build the ShareResult given to the callback.
            complete.onResult(ResultFactory.create(result, ShareResult.success().data, error))
        }
    }
}
