/*
 * Mutable holder for a channel identifier, empty string by default.
 */
package com.ixtefen.android.vodka.model.unity

data class ChannelInfo(
    var channelID: String = ""
)
