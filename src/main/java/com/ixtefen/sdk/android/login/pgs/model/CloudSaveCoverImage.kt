/*
 * Carries optional raw bytes for a cloud save cover image, set through Builder and decoded to a
 * Bitmap only when obtainBitmap is called.
 */
package com.ixtefen.sdk.android.login.pgs.model

import android.graphics.Bitmap

import util.BitmapDecoder

/**
 * Cover image data for a cloud save.
 */
class CloudSaveCoverImage private constructor(builder: Builder) {

    val byteArray: ByteArray? = builder.data

    class Builder {
        var data: ByteArray? = null

        fun setImageByteArray(byteArray: ByteArray): Builder {
            data = byteArray
            return this
        }

        fun build(): CloudSaveCoverImage = CloudSaveCoverImage(this)
    }

    /**
     * Internal use only
     */
    internal fun obtainBitmap(): Bitmap? {
        // Returns null without decoding when no bytes were set.
        return byteArray?.let { BitmapDecoder.decodeBytes(it) }
    }
}
