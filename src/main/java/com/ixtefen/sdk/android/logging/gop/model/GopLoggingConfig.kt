package com.ixtefen.sdk.android.logging.gop.model

/**
 * Represents the logging configuration status.
 *
 * @property enable True if logging is enabled.
 * @property reason Provides the reason for the configuration state.
 */
data class GopLoggingConfig(
    val enable: Boolean,
    val reason: String?
)
