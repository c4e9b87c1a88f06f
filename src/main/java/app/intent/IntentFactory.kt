/*
 * Builds the system share-sheet intents for an image, a video or text, and normalizes hashtags.
 */
package app.intent

import android.content.Intent
import android.net.Uri

/**
 * ACTION_SEND intents for the system share sheet.
 */
object IntentFactory {
    fun createImageIntent(uri: Uri): Intent = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)

    fun createVideoIntent(uri: Uri): Intent = Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, uri)

    fun createTextIntent(text: String): Intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    /**
     * Adds a leading # only when missing: "tag" becomes "#tag", while "#tag" and the empty string
     * stay as they are.
     */
    fun formatHashtag(tag: String): String = if (tag.isEmpty() || tag.startsWith("#")) tag else "#$tag"
}
