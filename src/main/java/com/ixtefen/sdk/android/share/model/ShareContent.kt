/*
 * All share content is Parcelable, and image and video content each also report whether they are
 * invalid.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Parcelable

/**
 * The content handed to a share platform.
 */
interface ShareContent : Parcelable

interface ShareImageContent : ShareContent {
    fun isInvalid(): Boolean
}

interface ShareVideoContent : ShareContent {
    fun isInvalid(): Boolean
}
