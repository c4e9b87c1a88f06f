/*
 * Turns signaling-client events into actions on one VodkaSDK. Join and update-SDP answers and
 * server offers go to the WebRTC engine, each with its own listener. Member and speaking events
 * update the room session and reach the app's channel callback on the main thread. Disconnect and
 * kickoff reset the session to idle under the SDK's join/leave lock. onTcpReady uses the join gate
 * lock to send an offer that was created before TCP was ready. Connect failures pass through the
 * initial-join retry check before idle state and onConnectFailed.
 */
package com.ixtefen.android.vodka;

import android.text.TextUtils;

import com.ixtefen.android.vodka.model.ChannelState;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;

import logging.Logger;

import app.rtc.PcmDumpUploader;

import app.signaling.SignalingClient;

import app.rtc.util.StringUtils;
import app.rtc.util.NetworkExecutor;

import java.io.File;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import prototcp.Signalingservice;

class SignalingEventListener implements SignalingClient.SignalingListener {

  /**
   * The owning SDK. Every handler and every listener created here reaches SDK state through it.
   */
  final VodkaSDK sdk;

  SignalingEventListener(VodkaSDK sdk) {
    this.sdk = sdk;
  }

  /**
   * The app hears of the kickoff first. The finally block then closes the file log tree and clears
   * this callback from the SDK even if onKickedOff throws.
   */
  private void notifyKickedOff(ChannelCallback callback, int errorCode, String message) {
    try {
      callback.onKickedOff(errorCode, message);
    } finally {
      VodkaSDK.invokeCloseFileLogTree(sdk);
      VodkaSDK.invokeClearChannelCallback(sdk, callback);
    }
  }

  /**
   * Same pattern as notifyKickedOff, for a completed leave: onLeft runs first, and log closing and
   * callback clearing follow whether or not it throws.
   */
  private void notifyLeft(ChannelCallback callback, String channelId) {
    try {
      Logger.debug("[LeaveJoinTiming] leave complete");
      callback.onLeft(channelId);
    } finally {
      VodkaSDK.invokeCloseFileLogTree(sdk);
      VodkaSDK.invokeClearChannelCallback(sdk, callback);
    }
  }

  /**
   * Fires the specific join callback before the generic JOIN member event, using the callback that
   * the caller captured.
   */
  private static void notifyMemberJoined(ChannelCallback callback, String memberId, String clientId) {
    callback.onMemberJoined(memberId, clientId);
    callback.onMemberEvent(memberId, MemberEventType.JOIN);
  }

  /**
   * Looks up the callback when it runs on the main thread instead of capturing it, so a callback
   * cleared in the meantime is skipped.
   */
  private void notifyMemberLeft(String memberId) {
    ChannelCallback callback = VodkaSDK.getRoomSession(sdk).getCallback();
    if (callback != null) {
      callback.onMemberEvent(memberId, MemberEventType.LEAVE);
    }
  }

  /**
   * Same run-time lookup as notifyMemberLeft, for any event type; it is used for speaking changes.
   */
  private void notifyMemberEvent(String memberId, MemberEventType type) {
    ChannelCallback callback = VodkaSDK.getRoomSession(sdk).getCallback();
    if (callback != null) {
      callback.onMemberEvent(memberId, type);
    }
  }

  private static void notifyReconnected(
    ChannelCallback callback, ReconnectResult result) {
    callback.onReconnected(result);
  }

  /**
   * Called by the audio processor listener installed in onReportEd. The upload goes ahead only if
   * the export succeeded, the file exists and is not empty, and a report address is set. The
   * upload name joins the session channel id and the reported room id, so channel "c1" and room
   * "r9" give "c1_r9".
   */
  private void uploadReportFile(String roomId, boolean success, File file) {
    if (!success || file == null || !file.exists()) {
      Logger.warn("No recorded PCM file found to upload for reporting.");
      return;
    }
    if (file.length() <= 0L) {
      Logger.debug("Ignore reported upload because recorded file is empty.");
      return;
    }

    String reportUrl = VodkaSDK.getRoomSession(sdk).getReportAddress();
    if (TextUtils.isEmpty(reportUrl)) {
      Logger.warn("No report URLs configured.");
      return;
    }

    String fileName = VodkaSDK.getRoomSession(sdk).getChannelId() + "_" + roomId;
    PcmDumpUploader.startReportedUpload(
      VodkaSDK.getRoomSession(sdk).getToken(),
      reportUrl,
      fileName,
      file,
      new ReportUploadListener(this));
  }

  @Override
  public void onReconnectResult(ReconnectResult result) {
    // The callback is captured now and delivered on the main thread; with no callback set, the
    // result is dropped.
    ChannelCallback callback = VodkaSDK.getRoomSession(sdk).getCallback();
    if (callback != null) {
      NetworkExecutor.runOnMainThread(() -> notifyReconnected(callback, result));
    }
  }

  @Override
  public void onReconnecting() {
    // The join gate is reset before the app is told; onTcpReady sets the gate ready again once the
    // connection is back.
    VodkaSDK.invokeResetJoinGate(sdk);
    ChannelCallback callback = VodkaSDK.getRoomSession(sdk).getCallback();
    if (callback != null) {
      NetworkExecutor.runOnMainThread(callback::onReconnecting);
    }
  }

  @Override
  public void onMemberJoined(String memberId, String clientId) {
    // An empty id is rejected before it reaches the session members, the stats or the app.
    if (TextUtils.isEmpty(memberId)) {
      Logger.error("Ignore member join with empty memberId");
      return;
    }

    VodkaSDK.getRoomSession(sdk).addMember(memberId);

    // While the speaker detector is active, a speaking-status sync with true is sent for the new
    // member's id only.
    if (VodkaSDK.getWebRTCEngineOf(sdk) != null
      && VodkaSDK.getWebRTCEngineOf(sdk).isSpeakerDetectorActive()) {
      if (VodkaSDK.getSignalingClientOf(sdk) != null) {
        VodkaSDK.getSignalingClientOf(sdk).syncSpeakingStatus(true, java.util.Collections.singletonList(memberId));
      }
    }

    // The count is synced after the member is added, so it includes the newcomer.
    VodkaSDK.invokeSyncStatsMemberCount(sdk);

    ChannelCallback callback = VodkaSDK.getRoomSession(sdk).getCallback();
    if (callback != null) {
      NetworkExecutor.runOnMainThread(() -> notifyMemberJoined(callback, memberId, clientId));
    }
  }

  @Override
  public void onJoinResult(BaseResult resp, Signalingservice.JoinChannelResp joinChannelResp) {
    // A null result becomes a JOIN_CHANNEL_FAILED result, so the failure path below still has a
    // code and a message.
    if (resp == null) {
      resp = new BaseResult(ErrorCode.JOIN_CHANNEL_FAILED.getCode(), "Join response is null");
    }
    final int retCode = resp.getResultCode();

    Logger.debug("Received join room response: %s", retCode);

    // On success the answer SDP must be present and the engine must exist. The answer is then
    // applied, and JoinSdpListener completes the join when that finishes.
    if (retCode == ErrorCode.SUCCESS.getCode()) {
      if (joinChannelResp == null
        || TextUtils.isEmpty(joinChannelResp.getAnswer().getSdp())) {
        // Each early exit on this path reports through the SDK's signaling callback and leaves the
        // channel state as it is.
        VodkaSDK.getSignalingCallback(sdk)
          .onError(
            ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED,
            "Join response does not contain remote SDP");
        return;
      }

      if (VodkaSDK.getWebRTCEngineOf(sdk) == null) {
        VodkaSDK.getSignalingCallback(sdk)
          .onError(
            ErrorCode.ERROR_NOT_INIT, "WebRTCEngine is null when handling join response");
        return;
      }

      String remoteSdp = joinChannelResp.getAnswer().getSdp();
      if (TextUtils.isEmpty(remoteSdp)) {
        VodkaSDK.getSignalingCallback(sdk)
          .onError(
            ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED,
            "Join response remote SDP is empty");
        return;
      }
      VodkaSDK.getWebRTCEngineOf(sdk).handleRemoteAnswer(remoteSdp, new JoinSdpListener(this, joinChannelResp));
      return;
    }

    // For a failure code during a reconnect, the peer connection is closed and the signaling
    // client is told the reconnect failed. This skips the retry check and the idle reset below.
    if (VodkaSDK.getSignalingClientOf(sdk) != null
      && VodkaSDK.getSignalingClientOf(sdk).isReconnecting()) {
      VodkaSDK.invokeClosePeerConnection(sdk);
      VodkaSDK.getSignalingClientOf(sdk).onReconnectFailed();
      return;
    }

    // When the SDK chooses to retry the initial join, nothing else is done for this failure.
    if (VodkaSDK.invokeRetryInitialJoinFailureIfNeeded(sdk, retCode, resp.getMessage())) {
      return;
    }

    // JOIN_CHANNEL_ALREADY_CONNECTED keeps the current channel state. Any other failure code
    // returns the channel to idle before onConnectFailed.
    if (retCode != ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode()) {
      VodkaSDK.getRoomSession(sdk).setState(ChannelState.CHANNEL_STATE_IDLE);
    }

    VodkaSDK.invokeOnConnectFailed(sdk, retCode, resp.getMessage());
  }

  @Override
  public void onJoinFailed() {
    // Only the peer connection is closed here; no callback is notified.
    VodkaSDK.invokeClosePeerConnection(sdk);
  }

  @Override
  public void onUpdateSdpFailed(int retCode, String message) {
    Logger.error(
      "ICE restart UPDATE_SDP rejected by server (ret=%d): %s", retCode, StringUtils.sanitize(message));
    // Pending ICE-disconnected recovery is cancelled before the reconnect is triggered. The reason
    // carries the server code, so ret=5 gives "server error during ice restart, ret=5".
    VodkaSDK.invokeCancelIceDisconnectedRecovery(sdk);
    VodkaSDK.invokeTriggerReconnectAfterIceRestartFailure(
      sdk, "server error during ice restart, ret=" + retCode);
  }

  @Override
  public void onServerSdpUpdate(Signalingservice.UpdateSDPReq request) {
    // A missing engine or an empty offer means the request is only logged and dropped. Otherwise
    // ServerSdpUpdateListener sends back the description the engine produces.
    if (VodkaSDK.getWebRTCEngineOf(sdk) == null) {
      Logger.error("WebRTCEngine is null, ignore server update SDP request");
      return;
    }

    if (request == null || TextUtils.isEmpty(request.getOffer().getSdp())) {
      Logger.error("Server update SDP request is empty, ignore");
      return;
    }

    String sdp = request.getOffer().getSdp();
    if (TextUtils.isEmpty(sdp)) {
      Logger.error("Server update SDP request is empty, ignore");
      return;
    }

    VodkaSDK.getWebRTCEngineOf(sdk).handleServerOffer(sdp, new ServerSdpUpdateListener(this));
  }

  @Override
  public void onError(ErrorCode errorCode, String message) {
    // A null code becomes INTERNAL_ERROR, so the getCode calls below have a value.
    if (errorCode == null) {
      errorCode = ErrorCode.INTERNAL_ERROR;
    }

    if (VodkaSDK.invokeRetryInitialJoinFailureIfNeeded(
      sdk, errorCode.getCode(), message)) {
      return;
    }

    // Idle is set unless a reconnect is in progress, which leaves the state to the reconnect
    // logic.
    if (VodkaSDK.getSignalingClientOf(sdk) == null
      || !VodkaSDK.getSignalingClientOf(sdk).isReconnecting()) {
      VodkaSDK.getRoomSession(sdk).setState(ChannelState.CHANNEL_STATE_IDLE);
    }

    VodkaSDK.invokeOnConnectFailed(sdk, errorCode.getCode(), message);
  }

  @Override
  public void onMemberLeft(String memberId, int clientConnId) {
    if (TextUtils.isEmpty(memberId)) {
      Logger.error("Ignore member leave with empty memberId");
      return;
    }

    // The session members and stats are updated first. The engine then drops the remote user, and
    // the app is notified last, on the main thread.
    VodkaSDK.getRoomSession(sdk).removeMember(memberId);
    VodkaSDK.invokeSyncStatsMemberCount(sdk);

    if (VodkaSDK.getWebRTCEngineOf(sdk) != null) {
      VodkaSDK.getWebRTCEngineOf(sdk).removeRemoteUser(memberId);
    }

    NetworkExecutor.runOnMainThread(() -> notifyMemberLeft(memberId));
  }

  @Override
  public void onRemoteIceCandidate(IceCandidate iceCandidate) {
    if (iceCandidate == null) {
      Logger.error("Ignore null ICE candidate from signaling");
      return;
    }

    // A candidate with no mid, a negative line index or no candidate text is logged and dropped,
    // not passed to the engine.
    if (TextUtils.isEmpty(iceCandidate.sdpMid)
      || iceCandidate.sdpMLineIndex < 0
      || TextUtils.isEmpty(iceCandidate.sdp)) {
      Logger.warn(
        "Invalid ICE candidate received: sdpMid=%s, sdpMLineIndex=%d, sdp=%s",
        iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, StringUtils.sanitize(iceCandidate.sdp));
      return;
    }

    if (VodkaSDK.getWebRTCEngineOf(sdk) == null) {
      Logger.error("WebRTCEngine is null, ignore remote ICE candidate");
      return;
    }

    VodkaSDK.getWebRTCEngineOf(sdk).addIceCandidate(iceCandidate);
  }

  @Override
  public void onDisconnected(SignalingClient client) {
    Logger.debug("Left the room");

    ChannelCallback callback;
    String channelId;
    // Under the join/leave lock, a disconnect from a client other than the current one belongs to
    // an older session and is ignored. A null client, or no current client, passes this check.
    synchronized (VodkaSDK.getJoinLeaveLock(sdk)) {
      if (VodkaSDK.getSignalingClientOf(sdk) != null
        && client != null
        && client != VodkaSDK.getSignalingClientOf(sdk)) {
        Logger.error("onLeave ignored: signaling client already replaced by a new session");
        return;
      }
      VodkaSDK.getRoomSession(sdk).setState(ChannelState.CHANNEL_STATE_IDLE);
      VodkaSDK.setUserMicrophoneEnabled(sdk, false);

      // The callback and channel id are read inside the lock, so the main-thread notice uses the
      // values from the moment the state went idle.
      callback = VodkaSDK.getRoomSession(sdk).getCallback();
      channelId = VodkaSDK.getRoomSession(sdk).getChannelId();
    }

    if (callback != null) {
      NetworkExecutor.runOnMainThread(() -> notifyLeft(callback, channelId));
    } else {
      // With no callback, notifyLeft will not run, so the file log tree is closed here instead.
      VodkaSDK.invokeCloseFileLogTree(sdk);
    }
  }

  @Override
  public void onSignalingError(ErrorCode error, String message, boolean connectionLost) {
    // When the SDK's TCP error handler takes the error, the channel error notice is skipped.
    if (VodkaSDK.invokeHandleTcpSignalingError(sdk, error, message, connectionLost)) {
      return;
    }
    VodkaSDK.invokeNotifyChannelError(sdk, error, message);
  }

  @Override
  public void onFatalError(ErrorCode error, String message) {
    if (error == null) {
      error = ErrorCode.INTERNAL_ERROR;
    }
    // The error and message are tagged for the ICE-restart failure handler, not sent to
    // onConnectFailed.
    String tagged =
      "ICE restart update SDP failed: code=" + error + ", message=" + message;
    VodkaSDK.invokeHandleIceRestartFailure(sdk, tagged);
  }

  @Override
  public void onAccountKicked(SignalingClient signaling, int errorCode, String message) {
    Logger.debug(
      "Kicked off from room, errorCode: %d, message: %s", errorCode, StringUtils.sanitize(message));

    SignalingClient clientToDisconnect;
    ChannelCallback callback;
    synchronized (VodkaSDK.getJoinLeaveLock(sdk)) {
      // A kickoff from any client other than the current signaling client is dropped.
      if (signaling != VodkaSDK.getSignalingClientOf(sdk)) {
        Logger.error(
          "onKickoff ignored: kickoff from a non-current signaling client");
        return;
      }

      VodkaSDK.invokeCancelIceDisconnectedRecovery(sdk);
      VodkaSDK.getRoomSession(sdk).setState(ChannelState.CHANNEL_STATE_IDLE);
      VodkaSDK.setUserMicrophoneEnabled(sdk, false);

      // The client is detached from the SDK inside the lock but terminated outside it, so
      // terminate does not run while the join/leave lock is held.
      clientToDisconnect = VodkaSDK.getSignalingClientOf(sdk);
      VodkaSDK.setSignalingClient(sdk, null);
      callback = VodkaSDK.getRoomSession(sdk).getCallback();
    }

    if (clientToDisconnect != null) {
      clientToDisconnect.terminate("kickoff");
    }

    // The peer connection is closed after signaling has been terminated and before the app hears
    // of the kickoff.
    VodkaSDK.invokeClosePeerConnection(sdk);

    if (callback != null) {
      NetworkExecutor.runOnMainThread(() -> notifyKickedOff(callback, errorCode, message));
    } else {
      VodkaSDK.invokeCloseFileLogTree(sdk);
    }
  }

  @Override
  public void onReportEd(String roomId) {
    // When reporting is enabled and the engine exists, a listener is installed on the audio
    // processor. The upload happens later, when that listener delivers the exported file for this
    // room id.
    if (!VodkaSDK.getRoomSession(sdk).isReportEnabled()) {
      Logger.debug("Ignore reported message because REPORT_ENABLE is disabled.");
      return;
    }

    if (VodkaSDK.getWebRTCEngineOf(sdk) == null) {
      Logger.error("WebRTCEngine is null, cannot export reported PCM file");
      return;
    }

    VodkaSDK.getWebRTCEngineOf(sdk).setAudioProcessorListener(
      (callbackSuccess, file) -> uploadReportFile(roomId, callbackSuccess, file));
  }

  @Override
  public void onMuted(List<String> accounts) {}

  @Override
  public void onUnmuted(List<String> accounts) {}

  @Override
  public void onMemberUnmuted(String memberId) {
    // Unmuting removes the member from the session's excluded entries; muting adds them.
    VodkaSDK.getRoomSession(sdk).removeExcluded(memberId);
  }

  @Override
  public void onMemberMuted(String memberId) {
    VodkaSDK.getRoomSession(sdk).addExcluded(memberId);

    // While the local microphone is on, a speaking sync with false is sent for the muted member.
    if (!TextUtils.isEmpty(memberId)
      && VodkaSDK.getSignalingClientOf(sdk) != null
      && sdk.isMicrophoneEnabled()) {
      VodkaSDK.getSignalingClientOf(sdk).syncSpeakingStatus(false, java.util.Collections.singletonList(memberId));
    }
  }

  @Override
  public void onMemberSpeaking(String memberId, boolean isSpeaking) {
    if (TextUtils.isEmpty(memberId)) {
      Logger.error("Ignore speaking status change with empty accountId");
      return;
    }

    // The flag maps to START_SPEAKING or STOP_SPEAKING, and the callback is looked up on the main
    // thread.
    MemberEventType type =
      isSpeaking ? MemberEventType.START_SPEAKING : MemberEventType.STOP_SPEAKING;

    NetworkExecutor.runOnMainThread(() -> notifyMemberEvent(memberId, type));
  }

  @Override
  public void onSdpUpdated(Signalingservice.UpdateSDPResp sdpUpdateResp) {
    if (VodkaSDK.getWebRTCEngineOf(sdk) == null) {
      Logger.error("WebRTCEngine is null, ignore update SDP response");
      return;
    }

    // This handles the answer to an ICE-restart update. An empty answer is reported as
    // JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED; otherwise IceRestartSdpListener handles the result of
    // applying it.
    if (sdpUpdateResp == null || TextUtils.isEmpty(sdpUpdateResp.getAnswer().getSdp())) {
      Logger.error("Update SDP response is empty, ignore");
      VodkaSDK.getSignalingCallback(sdk)
        .onError(
          ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED,
          "empty update SDP response");
      return;
    }

    String sdp = sdpUpdateResp.getAnswer().getSdp();
    if (TextUtils.isEmpty(sdp)) {
      VodkaSDK.getSignalingCallback(sdk)
        .onError(
          ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED,
          "Update SDP response is empty");
      return;
    }

    VodkaSDK.getWebRTCEngineOf(sdk).handleRemoteAnswer(sdp, new IceRestartSdpListener(this));
  }

  @Override
  public void onTcpReady() {
    if (VodkaSDK.getWebRTCEngineOf(sdk) == null) {
      Logger.warn("WebRTCEngine is null when TCP connected, cannot create PeerConnection");
      // Without the engine no peer connection can be made, so this goes through onError, which may
      // retry the initial join or fail the connect.
      onError(ErrorCode.ERROR_NOT_INIT, "VodkaSDK not initialized");
      return;
    }
    // During a reconnect, the gate is marked ready and any pending offer is dropped. The peer
    // connection is then rebuilt for the current client instead of sending the old offer.
    if (VodkaSDK.getSignalingClientOf(sdk) != null
      && VodkaSDK.getSignalingClientOf(sdk).isReconnecting()) {
      synchronized (VodkaSDK.getJoinGateLock(sdk)) {
        VodkaSDK.setTcpReadyForJoin(sdk, true);
        VodkaSDK.setPendingLocalSdp(sdk, null);
      }
      VodkaSDK.invokeClosePeerConnection(sdk);
      VodkaSDK.invokeStartParallelPeerConnectionInit(
        sdk, VodkaSDK.getSignalingClientOf(sdk));
      return;
    }
    // An offer created before the connection was ready is sent now.
    SessionDescription offer;
    // Readiness is set, and the pending offer is taken and cleared, in one block under the join
    // gate lock. With no pending offer, nothing is sent here.
    synchronized (VodkaSDK.getJoinGateLock(sdk)) {
      VodkaSDK.setTcpReadyForJoin(sdk, true);
      offer = VodkaSDK.getPendingLocalSdp(sdk);
      VodkaSDK.setPendingLocalSdp(sdk, null);
    }
    if (offer != null) {
      Logger.debug("[JoinTiming] parallel-join: TCP ready, offer was already set — sending immediately");
      VodkaSDK.invokeDispatchJoinRoomMessage(sdk, offer);
    } else {
      Logger.debug("[JoinTiming] parallel-join: TCP ready, waiting for offer");
    }
  }

}
