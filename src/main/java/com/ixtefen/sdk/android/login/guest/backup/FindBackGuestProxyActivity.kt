/*
 * Proxy activity that opens the system document picker for a binary file and passes the outcome
 * back to a ResultCallback. start launches the proxy through ResultFinisher and reports a launch
 * failure at once. Otherwise parseResult later turns the ActivityResult, the picked URI and any
 * ErrorReason extra into a result through ResultFactory. onCreate opens the picker only on a fresh
 * start, and each path it sets up (picked, dismissed, picker missing) ends with resultHandler
 * finishing the activity.
 */
package com.ixtefen.sdk.android.login.guest.backup

import storage.StorageVolume
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.activity.ResultFinisher
import errors.ErrorCodes
import errors.ErrorReason
import core.BuildUtils
import result.ResultCallback
import result.ShareResult
import activityutils.ResultFactory
import activityutils.onDismiss

class FindBackGuestProxyActivity : AppCompatActivity() {

    /**
     * Finishes this activity with a result; shared by the launcher callback, the dismiss handler
     * and setErrorResult.
     */
    private val resultHandler = ResultFinisher(this)

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity starts; the picker's result is forwarded unchanged.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        resultHandler.finishWithResult(it!!)
    }

    companion object {

        fun start(
            activity: Activity,
            callback: ResultCallback
        ) {
            val proxyIntent = Intent(activity, FindBackGuestProxyActivity::class.java)

            // launch the proxy; a failure to launch is reported right away
            val result = ResultFinisher.launch(activity, proxyIntent) {
                parseResult(callback, it)
            }
            if (result is ShareResult.Failure) {
                callback.onResult(result)
            }
        }

        private fun parseResult(callback: ResultCallback, result: ActivityResult?) {
            // The picked document URI is the result intent's data, or null when nothing was
            // picked.
            val data = result!!.data?.data
            val key = "RESULT_ERROR"
            val error = result.data?.run {
                // From API 33 the typed getSerializableExtra is used; older levels use the untyped
                // call with a safe cast, so a value of another type yields null.
                if (BuildUtils.ShareVersionCheck.apiLevel() >= 33) {
                    getSerializableExtra(key, ErrorReason::class.java)
                } else {
                    getSerializableExtra(key) as? ErrorReason
                }
            }
            callback.onResult(ResultFactory.create(result, data, error))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onDismiss {
            resultHandler.finishCanceled()
        }
        // Skipping this when state is restored keeps a recreated proxy from opening a second
        // picker while the first is still pending.
        if (null == savedInstanceState) {
            try {
                launcher.launch(createOpenDocumentIntent())
            }catch (e:ActivityNotFoundException){
                setErrorResult(ErrorCodes.ACTIVITY_NOT_FOUND)
            }
        }
    }

    private fun createOpenDocumentIntent(): Intent {
        return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/octet-stream"
            // Open the picker on the primary volume
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, createInitialUri())
        }
    }

    private fun createInitialUri(): Uri {
        return Uri.Builder()
            .scheme("content")
            .authority("com.android.externalstorage.documents")
            .appendPath("document")
            .appendPath("primary:${StorageVolume.primaryVolumeId()}")
            .build()
    }

    /**
     * Reports failure as RESULT_CANCELED carrying the ErrorReason under RESULT_ERROR, the key that
     * parseResult reads back.
     */
    private fun setErrorResult(error: ErrorReason) {
        val result = ActivityResult(
            Activity.RESULT_CANCELED,
            Intent().putExtra("RESULT_ERROR", error)
        )
        resultHandler.finishWithResult(result)
    }
}
