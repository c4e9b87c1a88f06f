/*
 * Maps integer codes to member events; fromInt returns null for unknown integers, unlike
 * ChannelEnvType, which falls back to SIMPLE.
 */
package com.ixtefen.android.vodka.model.unity

enum class MemberEventType(val value: Int) {
    JOIN(0),
    LEAVE(1),
    START_SPEAKING(2),
    STOP_SPEAKING(3);

    companion object {
        private val map = MemberEventType.entries.associateBy(MemberEventType::value)

        fun fromInt(type: Int) = map[type]
    }
}
