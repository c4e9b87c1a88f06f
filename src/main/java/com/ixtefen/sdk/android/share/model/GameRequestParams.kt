package com.ixtefen.sdk.android.share.model

/**
 * Built only through Builder. Any field whose setter is not called is an empty string.
 */
class GameRequestParams private constructor(
    val title: String,
    val message: String,
    val metaData: String,
    val objectId: String,
) {

    class Builder {

        private var title = ""

        private var message = ""

        private var metaData = ""

        private var objectId = ""

        /**
         * Sets the title of the request.
         */
        fun title(title: String) = apply {
            this.title = title
        }

        /**
         * Sets the message of the request.
         */
        fun message(message: String) = apply {
            this.message = message
        }

        /**
         * Sets the meta data of the request.
         */
        fun metaData(metaData: String) = apply {
            this.metaData = metaData
        }

        /**
         * Sets the object ID of the request.
         */
        fun objectId(objectId: String) = apply {
            this.objectId = objectId
        }

        /**
         * Copies the current values, so later builder calls do not change params already built.
         */
        fun build() = GameRequestParams(
            title = title,
            message = message,
            metaData = metaData,
            objectId = objectId,
        )
    }
}
