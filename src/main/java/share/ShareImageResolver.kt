/*
 * Resolves a shareable image to a local file path or Uri. File content is used as is. Resource or
 * byte content is decoded to a bitmap, written once as a PNG named from the description, and the
 * stored path is remembered on the content object. Later calls reuse that path.
 */
package share

import android.graphics.Bitmap
import android.net.Uri
import core.AppContextHolder
import com.ixtefen.sdk.android.share.model.CacheableShareContent
import com.ixtefen.sdk.android.share.model.ShareImageBytesContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareImageFileContent
import com.ixtefen.sdk.android.share.model.ShareImageResourceContent
import dispatchers.CoroutineDispatchers
import kotlinx.coroutines.withContext
import storage.ShareFileStore
import util.BitmapDecoder
import util.PayloadData

suspend fun getImagePath(content: ShareImageContent, description: String): String? {
    return cacheImage(content, description)
}

private suspend fun loadImageBitmap(content: CacheableShareContent): Bitmap? {
    return when (content) {
        is ShareImageResourceContent -> decodeResourceImage(content)
        is ShareImageBytesContent -> BitmapDecoder.decodeBytes(content.imageData)
        else -> null
    }
}

/**
 * Decoding a resource runs on the IO dispatcher.
 */
private suspend fun decodeResourceImage(content: ShareImageResourceContent): Bitmap? = withContext(CoroutineDispatchers.io()) {
    AppContextHolder.context.resources.let { resources ->
        BitmapDecoder.decodeResource(resources, content.imageRes)
    }
}

/**
 * Invalid content or an empty description yields null before any decoding.
 */
private suspend fun cacheImage(content: ShareImageContent, description: String): String? {
    if (content.isInvalid() || description.isEmpty()) {
        return null
    }

    // 直接使用文件路径的内容
    if (content is ShareImageFileContent) {
        return content.filePath
    }

    // Only cacheable content can be written out. Other types end here with null.
    if (content !is CacheableShareContent) {
        return null
    }

    // A path stored by an earlier call is returned without decoding again.
    val cachedFilePath = content.cachedFilePath
    if (cachedFilePath != null) {
        return cachedFilePath
    }

    // If the cacheable type is neither resource nor bytes, or decoding fails, the result is null.
    val imageBitmap = loadImageBitmap(content) ?: return null
    return try {
        // The path returned by the store is saved on the content, so the next call takes the
        // cached branch.
        PayloadData.fileName(description) { imageExtension() }
            .let { fileName ->
                ShareFileStore.saveBitmap(imageBitmap, fileName)
            }
            .also { path ->
                content.cachedFilePath = path
            }
    } finally {
        // Runs whether saving succeeded or threw. Only the path is kept, so the bitmap's memory is
        // released here.
        if (!imageBitmap.isRecycled) {
            imageBitmap.recycle()
        }
    }
}

private fun imageExtension(): String = "png"

/**
 * 获取内容对应的 Uri
 */
suspend fun getImageUri(content: ShareImageContent, description: String): Uri? {
    // 如果是文件内容且有 Uri，直接返回
    if (content is ShareImageFileContent && content.fileUri != null) {
        return content.fileUri
    }

    // 获取文件路径并转换为 Uri
    val filePath = cacheImage(content, description)
    // The file path may be null here, and that null is passed on to toUri.
    return ShareFileStore.toUri(filePath)
}
