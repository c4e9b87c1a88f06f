package com.ixtefen.sdk.android.logging.gop.model

import json.JsonKey

/**
 * Data model representing the response from the logging configuration API.
 *
 * @property status A status code for the configuration state.
 * @property reason The reason for the current configuration state
 */
data class GopLoggingConfigResponse(
    @JsonKey("status")
    val status: Int,
    @JsonKey("reason")
    val reason: String
)
