/*
 * Carries an image as raw bytes so it can pass through a Parcel. writeToParcel writes the array as
 * one entry, and CREATOR rebuilds it through the private Parcel constructor, so the two must stay
 * in step.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A subclass of [ShareImageContent] for specifying a byte representation of an image.
 */
class ShareImageBytesContent : CacheableShareContent, ShareImageContent {

    val imageData: ByteArray

    constructor(imageData: ByteArray) {
        this.imageData = imageData
    }

    /**
     * Only a zero-length array counts as invalid; the bytes are not checked to be an image.
     */
    override fun isInvalid(): Boolean {
        return imageData.isEmpty()
    }

    private constructor(parcel: Parcel) {
        imageData = parcel.createByteArray()!!
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByteArray(imageData)
    }

    companion object CREATOR : Parcelable.Creator<ShareImageBytesContent> {

        override fun createFromParcel(parcel: Parcel) = ShareImageBytesContent(parcel)

        override fun newArray(size: Int) = arrayOfNulls<ShareImageBytesContent?>(size)
    }
}
