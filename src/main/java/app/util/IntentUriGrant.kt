/*
 * Prepares share intents. It grants read access on a URI to every package that could handle the
 * intent, and computes PendingIntent flags that leave the chooser's intent fillable on newer
 * releases.
 */
package app.util

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import core.AppContextHolder
import app.constants.PendingIntentFlag
import app.constants.ShareMediaType

object IntentUriGrant {

    /** Lets every app that can take the share intent read the URI. */
    fun grant(intent: Intent, uri: Uri, type: ShareMediaType) {
        // The type is set before the query because activity resolution matches on the MIME type.
        // An intent that already has a type keeps it.
        if (intent.type == null) intent.type = type.mimeType
        val context = AppContextHolder.context
        // MATCH_DEFAULT_ONLY limits the query to activities that declare CATEGORY_DEFAULT, which
        // are the ones an implicit start or the chooser can pick.
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).forEach {
            context.grantUriPermission(it.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /** The chooser fills the picked target into the intent, so it must stay mutable on API 31+. */
    fun pendingFlags(flag: PendingIntentFlag): Int =
        flag.value or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
}
