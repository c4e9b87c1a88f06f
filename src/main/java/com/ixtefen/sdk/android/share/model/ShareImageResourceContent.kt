/*
 * Names an image by drawable resource ID and parcels it as a single int, which the private
 * constructor reads back for CREATOR.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A subclass of [ShareImageContent] for specifying a drawable resource ID.
 */
class ShareImageResourceContent : CacheableShareContent, ShareImageContent {

    val imageRes: Int

    constructor(imageRes: Int) {
        this.imageRes = imageRes
    }

    /**
     * Resource ID 0 is treated as no image at all.
     */
    override fun isInvalid() = imageRes == 0

    private constructor(parcel: Parcel) {
        imageRes = parcel.readInt()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(imageRes)
    }

    companion object CREATOR : Parcelable.Creator<ShareImageResourceContent> {

        override fun createFromParcel(parcel: Parcel) = ShareImageResourceContent(parcel)

        override fun newArray(size: Int) = arrayOfNulls<ShareImageResourceContent?>(size)
    }
}
