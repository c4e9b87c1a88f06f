package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Contains the video resource id information to be posted. Note the share sdk does not impose filetype/format limitation,
 * nor gated by size, duration or any other criteria.
 *
 * Developers are responsible for importing the app their own video resource
 *
 * @param videoRes The video resource id
 */
class ShareVideoResourceContent(val videoRes: Int) : CacheableShareContent(), ShareVideoContent {

    /**
     * Zero is never a valid Android resource id, so it marks content that has no video resource.
     */
    override fun isInvalid(): Boolean = videoRes == 0

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the resource id travels in the parcel, and createFromParcel rebuilds the object
        // from that single int.
        dest.writeInt(videoRes)
    }

    class Creator : Parcelable.Creator<ShareVideoResourceContent> {
        override fun createFromParcel(parcel: Parcel): ShareVideoResourceContent {
            return ShareVideoResourceContent(parcel.readInt())
        }

        override fun newArray(size: Int): Array<ShareVideoResourceContent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShareVideoResourceContent> = Creator()
    }
}
