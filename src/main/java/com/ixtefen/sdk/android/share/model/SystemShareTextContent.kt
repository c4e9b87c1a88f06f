/*
 * Holds a text to send through the system share flow, with an optional preview title and preview
 * image, and carries all three across a Parcel in a fixed order. The nested Builder starts with
 * empty strings and no image. Its setters take either literal text or a string resource id, and
 * ids are resolved through AppContextHolder.context. build() then hands the current values to the
 * constructor.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable
import core.AppContextHolder

/**
 * Contains the information of a text to be sent via system APIs. An optional
 * preview title and/or preview image can be added to improve user experience.
 */
class SystemShareTextContent(
    val previewTitle: String,
    val previewImage: ShareImageContent?,
    val sharingContent: String,
) : ShareContent {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order of title, image and then content must match the read order in
     * createFromParcel, or the fields will be read into the wrong places.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(previewTitle)
        dest.writeParcelable(previewImage, flags)
        dest.writeString(sharingContent)
    }

    class Creator : Parcelable.Creator<SystemShareTextContent> {
        override fun createFromParcel(parcel: Parcel): SystemShareTextContent {
            // readString()!! throws if a string comes back null, while the preview image may come
            // back null.
            return SystemShareTextContent(
                parcel.readString()!!, parcel.readParcelable(SystemShareTextContent::class.java.classLoader),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<SystemShareTextContent?> {
            return arrayOfNulls(size)
        }
    }

    class Builder {
        private var previewTitle: String = ""
        private var previewImage: ShareImageContent? = null
        private var sharingContent: String = ""

        fun previewTitle(title: String): Builder {
            this.previewTitle = title
            return this
        }

        fun previewTitle(resId: Int): Builder {
            // The resource is resolved as soon as this is called, so the stored title is the text
            // for the context's configuration at that moment.
            this.previewTitle = AppContextHolder.context.getString(resId)
            return this
        }

        fun previewImage(previewImage: ShareImageContent): Builder {
            this.previewImage = previewImage
            return this
        }

        fun setContent(content: String): Builder {
            this.sharingContent = content
            return this
        }

        fun setContent(resId: Int): Builder {
            this.sharingContent = AppContextHolder.context.getString(resId)
            return this
        }

        /**
         * Nothing is checked here, so unset fields produce an empty title, an empty content and a
         * null image.
         */
        fun build(): SystemShareTextContent {
            return SystemShareTextContent(previewTitle, previewImage, sharingContent)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SystemShareTextContent> = Creator()
    }
}
