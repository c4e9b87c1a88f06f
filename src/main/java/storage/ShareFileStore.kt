/*
 * Writes share payloads into a share folder in the app cache, on the IO dispatcher: bitmaps as
 * PNG, raw resources copied byte for byte. It then turns the saved paths into FileProvider content
 * URIs for other apps. The save functions return a path or null, and toUri accepts that nullable
 * path directly.
 */
package storage

import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import core.AppContextHolder
import dispatchers.CoroutineDispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Files made for sharing (in the cache's share folder) and their FileProvider URIs.
 */
object ShareFileStore {

    /**
     * Recreated on each call when missing, so a cleared cache does not stop later saves.
     */
    private fun shareDir(): File = File(AppContextHolder.context.cacheDir, "share").apply { mkdirs() }

    /** The PNG's path, or null when it cannot be written. */
    suspend fun saveBitmap(bitmap: Bitmap, fileName: String): String? = withContext(CoroutineDispatchers.io()) {
        runCatching {
            // An existing file with the same name is overwritten.
            val file = File(shareDir(), fileName)
            // PNG is lossless, so the quality value of 100 has no effect.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file.absolutePath
        }.getOrNull()
    }

    /** The copied raw resource's path, or null when it cannot be read or written. */
    suspend fun saveVideo(resId: Int, fileName: String): String? = withContext(CoroutineDispatchers.io()) {
        runCatching {
            val file = File(shareDir(), fileName)
            AppContextHolder.context.resources.openRawResource(resId).use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file.absolutePath
        }.getOrNull()
    }

    /** Null for a null path or a file outside the FileProvider's paths. */
    fun toUri(path: String?): Uri? {
        if (path == null) return null
        val context = AppContextHolder.context
        return try {
            // The authority must match the provider declared as <packageName>.fileprovider, and
            // that provider's paths must include the share folder. Otherwise getUriForFile throws
            // and the result is null.
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path))
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
