/*
 * Handles the result of applying an offer that the server started. A failure is only logged; on
 * success, the signaling client sends the resulting description to the server on the network
 * executor.
 */
package com.ixtefen.android.vodka;

import com.ixtefen.android.vodka.engine.WebRTCEngine;

import logging.Logger;

import app.rtc.util.StringUtils;
import app.rtc.util.NetworkExecutor;

class ServerSdpUpdateListener implements WebRTCEngine.SignalingCallback {

  final SignalingEventListener signalingListener;

  ServerSdpUpdateListener(SignalingEventListener signalingListener) {
    this.signalingListener = signalingListener;
  }

  @Override
  public void onFailure(String error) {
    Logger.warn("onServerUpdatedSdpReq: Failed to handle remote SDP: %s", StringUtils.sanitize(error));
  }

  @Override
  public void onSuccess(String description) {
    Logger.info("onServerUpdatedSdpReq: Handled remote SDP successfully");
    NetworkExecutor.execute(
      () -> {
        // The client is checked at run time on the executor, because a kickoff can set it to null
        // after this listener was created.
        if (VodkaSDK.getSignalingClientOf(this.signalingListener.sdk) != null) {
          VodkaSDK.getSignalingClientOf(this.signalingListener.sdk).updateServerSdp(description);
        }
      });
  }
}
