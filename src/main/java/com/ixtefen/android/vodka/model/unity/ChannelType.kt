/*
 * Channel kinds SFU and MCU with integer codes; there is no reverse lookup here.
 */
package com.ixtefen.android.vodka.model.unity

enum class ChannelType(val value: Int) {
    SFU(0),
    MCU(1)
}
