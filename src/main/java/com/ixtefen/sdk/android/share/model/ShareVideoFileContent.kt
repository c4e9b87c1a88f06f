package com.ixtefen.sdk.android.share.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * Contains the video file information to be posted. Note the share sdk does not impose filetype/format limitation,
 * nor gated by size, duration or any other criteria.
 *
 * @param filePath The absolute path of the file
 */
class ShareVideoFileContent @JvmOverloads constructor(val filePath: String = "", val fileUri: Uri? = null) : ShareVideoContent {

    /**
     * Invalid only when there is neither a path nor a URI. Either one alone is enough, so a
     * default-constructed instance is invalid.
     */
    override fun isInvalid(): Boolean = filePath.isEmpty() && fileUri == null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(filePath)
        dest.writeParcelable(fileUri, flags)
    }

    class Creator : Parcelable.Creator<ShareVideoFileContent> {
        override fun createFromParcel(parcel: Parcel): ShareVideoFileContent {
            // Reads must follow the write order in writeToParcel: the path first, then the URI.
            return ShareVideoFileContent(parcel.readString()!!, parcel.readParcelable<Uri>(ShareVideoFileContent::class.java.classLoader))
        }

        override fun newArray(size: Int): Array<out ShareVideoFileContent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShareVideoFileContent> = Creator()
    }
}
