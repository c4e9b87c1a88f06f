/*
 * Maps the SDK's share options to platform values: a pending-intent flag and a MIME type per media
 * kind.
 */
package app.constants

import android.app.PendingIntent

enum class PendingIntentFlag(val value: Int) {
    UPDATE_CURRENT(PendingIntent.FLAG_UPDATE_CURRENT)
}

enum class ShareMediaType(val mimeType: String) {
    IMAGE("image/*"),
    VIDEO("video/*")
}
