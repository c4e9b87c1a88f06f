/*
 * Callbacks for one peer connection: ICE candidates and connection state, remote stream added or
 * removed, results of creating and setting the local SDP, the SDP from an ICE restart, and
 * speaking start and stop in two variants, one of them marked signaling.
 */
package app.rtc;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public interface PeerEventListener {

    void onIceCandidate(IceCandidate candidate);

    void onStatusChanged(PeerConnection.IceConnectionState connectionState);

    void onAddRemoteStream(MediaStream stream);

    void onRemoveRemoteStream();

    void onLocalSdpSetSuccess(SessionDescription sdp);

    void onLocalSdpSetFailure(String error);

    void onLocalSdpCreateFailure(String error);

    void onIceRestartSdpSetSuccess(SessionDescription sdp);

    void onSpeakingStart();

    void onSpeakingStop();

    void onSignalingSpeakingStart();

    void onSignalingSpeakingStop();
}
