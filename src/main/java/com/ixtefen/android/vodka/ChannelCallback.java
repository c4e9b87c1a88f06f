/*
 * Listener for one voice channel session. A single implementation receives joins and leaves,
 * member changes, speaking state, pause and resume, reconnects and errors. Because calls arrive on
 * the main thread, handlers can update UI directly but should return quickly so later events are
 * not held up.
 */
package com.ixtefen.android.vodka;

import com.ixtefen.android.vodka.model.VoiceAccountInfo;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;

import java.util.List;

/**
 * Events of one joined voice channel, delivered on the main thread.
 */
public interface ChannelCallback {
    void onJoinSuccess(String channelId, List<String> accountIds);

    void onMemberListUpdated(String channelId, List<VoiceAccountInfo> accounts);

    void onConnectFailed(int code, String message);

    void onError(int code, String message);

    void onLeft(String channelId);

    void onPaused(BaseResult result);

    void onResumed(BaseResult result);

    void onSpeakingStart();

    void onSpeakingStop();

    void onKickedOff(int code, String message);

    void onMemberJoined(String memberId, String clientId);

    void onMemberEvent(String memberId, MemberEventType type);

    void onReconnecting();

    void onReconnected(ReconnectResult result);
}
