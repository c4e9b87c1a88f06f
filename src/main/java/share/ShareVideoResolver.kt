/*
 * Resolves shareable video content to a path or Uri. File content gives its own path. Resource
 * content is copied once to an mp4 file named from the description, and that path is stored on the
 * content for later calls.
 */
package share

import android.net.Uri
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.ixtefen.sdk.android.share.model.ShareVideoFileContent
import com.ixtefen.sdk.android.share.model.ShareVideoResourceContent
import storage.ShareFileStore
import util.PayloadData

suspend fun getVideoPath(content: ShareVideoContent, description: String): String? {
    return cacheVideo(content, description)
}

private suspend fun cacheVideo(content: ShareVideoContent, description: String): String? {
    if (content.isInvalid() || description.isEmpty()) {
        return null
    }

    // 直接使用文件路径的内容
    if (content is ShareVideoFileContent) {
        return content.filePath
    }

    // Any content other than a file or a resource yields null.
    val resourceContent = content as? ShareVideoResourceContent ?: return null

    // 需要缓存的资源内容
    val fileName = PayloadData.fileName(description) { videoExtension() }

    // 检查缓存
    resourceContent.cachedFilePath?.let { cachedPath ->
        return cachedPath
    }

    // Saves the video resource under the derived name and records the returned path for reuse.
    return ShareFileStore.saveVideo(resourceContent.videoRes, fileName).also { path ->
        resourceContent.cachedFilePath = path
    }
}

private fun videoExtension(): String = "mp4"

/**
 * 获取内容对应的 Uri
 */
suspend fun getVideoUri(content: ShareVideoContent, description: String): Uri? {
    // 如果是文件内容且有 Uri，直接返回
    if (content is ShareVideoFileContent && content.fileUri != null) {
        // An explicit file Uri takes priority over any path lookup.
        return content.fileUri
    }

    // 获取文件路径并转换为 Uri
    val filePath = cacheVideo(content, description)
    return ShareFileStore.toUri(filePath)
}
