/*
 * Maps integer codes to channel environment types; fromInt falls back to SIMPLE for any unknown
 * integer.
 */
package com.ixtefen.android.vodka.model.unity

enum class ChannelEnvType(val value: Int) {
    SIMPLE(0),
    COMPLEX(1);

    companion object {
        fun fromInt(value: Int) = map[value] ?: SIMPLE
        private val map = ChannelEnvType.entries.associateBy(ChannelEnvType::value)
    }
}
