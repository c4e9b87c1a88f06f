package com.ixtefen.android.vodka.model.unity;

/**
 * Adding a constant before others shifts their ordinal() values.
 */
public enum MsgType {
    OnConfigResult,

    // join result
    OnJoinResult,
    /**
     * User was kicked off from the channel.
     */
    OnKickoff,
    OnMemberChange,

    OnChannelError,
    OnStartReconnect, OnReconnectResult,

    OnSpeakingStart, OnSpeakingStop,
    OnChannelPauseResult, OnChannelResumeResult,
    OnLeaveChannel
}
