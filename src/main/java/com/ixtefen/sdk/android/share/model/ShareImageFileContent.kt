/*
 * Points to an image by file path, by URI, or both, and passes through a Parcel. writeToParcel
 * writes the path and then the URI, and CREATOR reads them back in that order through the private
 * constructor.
 */
package com.ixtefen.sdk.android.share.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * A subclass of [ShareImageContent] for specifying a file path or a URI to an image.
 */
class ShareImageFileContent : ShareImageContent {

    val filePath: String

    val fileUri: Uri?

    @JvmOverloads
    constructor(
        filePath: String = "",
        fileUri: Uri? = null,
    ) {
        this.filePath = filePath
        this.fileUri = fileUri
    }

    /**
     * Invalid only when both are absent; a path alone or a URI alone is enough.
     */
    override fun isInvalid(): Boolean {
        return filePath.isEmpty() && fileUri == null
    }

    private constructor(parcel: Parcel) {
        filePath = parcel.readString()!!
        // The class loader lets the parceled Uri be recreated; a null URI written earlier reads
        // back as null.
        fileUri = parcel.readParcelable(ShareImageFileContent::class.java.classLoader)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(filePath)
        dest.writeParcelable(fileUri, flags)
    }

    companion object CREATOR : Parcelable.Creator<ShareImageFileContent> {

        override fun createFromParcel(parcel: Parcel) = ShareImageFileContent(parcel)

        override fun newArray(size: Int) = arrayOfNulls<ShareImageFileContent?>(size)
    }
}
