/*
 * Finishes a join once the answer from the join response has been applied. On success the room
 * session is marked ready, keeps the response and refreshes its members from the channel info, and
 * then the stats member count is synced. On failure a remote-SDP error goes to the SDK's signaling
 * callback.
 */
package com.ixtefen.android.vodka;

import com.ixtefen.android.vodka.engine.WebRTCEngine;
import com.ixtefen.android.vodka.model.ErrorCode;

import prototcp.Signalingservice;

class JoinSdpListener implements WebRTCEngine.SignalingCallback {

  /**
   * Kept so the channel info can be read after the answer has been applied.
   */
  final Signalingservice.JoinChannelResp resp;
  final SignalingEventListener signalingListener;

  JoinSdpListener(SignalingEventListener signalingListener, Signalingservice.JoinChannelResp resp) {
    this.signalingListener = signalingListener;
    this.resp = resp;
  }

  @Override
  public void onFailure(String error) {
    VodkaSDK.getSignalingCallback(this.signalingListener.sdk)
      .onError(
        ErrorCode.JOIN_CHANNEL_REMOTE_SDP_SET_FAILED, "Failed to set remote SDP: " + error);
  }

  @Override
  public void onSuccess(String description) {
    VodkaSDK.getRoomSession(this.signalingListener.sdk).setReady(true);
    VodkaSDK.getRoomSession(this.signalingListener.sdk).setJoinResponse(resp);
    VodkaSDK.getRoomSession(this.signalingListener.sdk).updateMembers(resp.getChannelInfo());
    VodkaSDK.invokeSyncStatsMemberCount(this.signalingListener.sdk);
  }
}
