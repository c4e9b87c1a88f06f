package com.ixtefen.sdk.android.share.model

/**
 * Represents a share content data that may require saving in a cache.
 */
abstract class CacheableShareContent {

    /**
     * Starts null. Being internal, it is set only from within the SDK.
     */
    internal var cachedFilePath: String? = null
}
