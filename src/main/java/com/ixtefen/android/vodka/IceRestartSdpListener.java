/*
 * Receives the result of applying the server's answer during an ICE restart. A failure is reported
 * to the SDK's signaling callback as a remote-SDP error; success is only logged, and recovery is
 * left to ICE itself.
 */
package com.ixtefen.android.vodka;

import com.ixtefen.android.vodka.engine.WebRTCEngine;
import com.ixtefen.android.vodka.model.ErrorCode;

import logging.Logger;

class IceRestartSdpListener implements WebRTCEngine.SignalingCallback {

  final SignalingEventListener signalingListener;

  IceRestartSdpListener(SignalingEventListener signalingListener) {
    this.signalingListener = signalingListener;
  }

  @Override
  public void onFailure(String error) {
    VodkaSDK.getSignalingCallback(this.signalingListener.sdk)
      .onError(ErrorCode.JOIN_CHANNEL_REMOTE_SDP_SET_FAILED,
        "Failed to set ICE restart remote SDP: " + error);
  }

  @Override
  public void onSuccess(String description) {
    Logger.info("onUpdateSdpResponse: Handled remote SDP successfully");
    Logger.info("ICE restart SDP exchange completed, waiting for ICE recovery");
  }
}
