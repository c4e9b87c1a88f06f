package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable
import app.intent.IntentFactory

/**
 * A subclass of [ShareContent] for specifying a simple text.
 *
 * @property content: the text to share of a simple text.
 * @property link: URI linking to the content to be shared.
 * @property hashtags: the hashtags to share of a simple link.
 */
class ShareTextContent private constructor(
    val content: String,
    val link: String,
    val hashtags: Array<String>,
) : ShareContent {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Write order is content, link, hashtags. createFromParcel reads in the same order, and
        // the two must change together.
        dest.apply {
            writeString(this@ShareTextContent.content)
            writeString(link)
            writeStringArray(hashtags)
        }
    }

    class Builder {

        private var content = ""

        private var link = ""

        private var hashtags = arrayOf<String>()

        /**
         * Sets the content to share of a simple text.
         */
        fun content(content: String) = apply {
            this.content = content
        }

        /**
         * Sets the link to be shared.
         */
        fun link(link: String) = apply {
            this.link = link
        }

        /**
         * Sets the hashtags to share of a simple link.
         */
        fun hashtags(vararg hashtags: String) = apply {
            this.hashtags = hashtags as Array<String>
        }

        fun build() = ShareTextContent(content, link, hashtags)
    }

    companion object CREATOR : Parcelable.Creator<ShareTextContent> {

        override fun createFromParcel(parcel: Parcel) = ShareTextContent(
            content = parcel.readString()!!,
            link = parcel.readString()!!,
            hashtags = parcel.createStringArray()!!,
        )

        override fun newArray(size: Int) = arrayOfNulls<ShareTextContent?>(size)
    }
}

internal fun ShareTextContent.fullContent(): String {
    // Empty parts are dropped after formatting, so there are no blank lines. E.g. content "Hi",
    // empty link and one hashtag give "Hi", a newline, then the formatted hashtag.
    return listOf(content, link, *hashtags.map(IntentFactory::formatHashtag).toTypedArray())
        .filter(String::isNotEmpty)
        .toTypedArray()
        .joinToString(separator = "\n")
}

internal fun ShareTextContent.isInvalid(): Boolean {
    // Invalid only when content, link and hashtags are all empty. Any one of them makes it
    // shareable.
    return content.isEmpty() && link.isEmpty() && hashtags.isEmpty()
}
