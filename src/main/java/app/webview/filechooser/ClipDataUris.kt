/*
 * Flattens every item of a ClipData into a list of its URIs, in item order.
 */
package app.webview.filechooser

import android.content.ClipData
import android.net.Uri

object ClipDataUris {
    fun getUris(data: ClipData): List<Uri> {
        return collectUris(data)
    }

    private fun collectUris(data: ClipData): List<Uri> {
        val uris = mutableListOf<Uri>()
        // An empty ClipData yields an empty list.
        for (i in 0 until data.itemCount) {
            uris.add(data.getItemAt(i).uri)
        }
        return uris
    }
}
