/*
 * Names four channel states; declaration order fixes each constant's ordinal.
 */
package com.ixtefen.android.vodka.model;

public enum ChannelState {
    CHANNEL_STATE_IDLE,
    CHANNEL_STATE_JOINING,
    CHANNEL_STATE_JOINED,
    CHANNEL_STATE_LEAVING
}
