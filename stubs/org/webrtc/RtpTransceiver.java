// Stand-in for the custom WebRTC build the voice engine was made for (no served artifact has its
// members and its native library cannot load here). Plain Java, called members only.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit() {
            this(RtpTransceiverDirection.SEND_RECV);
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final int mid;
    private volatile RtpTransceiverDirection direction;
    private final RtpSender sender = new RtpSender();
    /** Codec names in the order the offer lists them. */
    volatile List<String> codecs = new ArrayList<>(List.of("opus", "red", "G722", "PCMU", "PCMA", "CN", "telephone-event"));

    RtpTransceiver(int mid, RtpTransceiverDirection direction) {
        this.mid = mid;
        this.direction = direction;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }

    /**
     * Always succeeds here, even when stopped; WebRTC returns false for a direction change on a
     * stopping or stopped transceiver.
     */
    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }

    public RtcError setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
        List<String> names = new ArrayList<>();
        for (RtpCapabilities.CodecCapability c : codecs) {
            if (!PeerConnectionFactory.AUDIO_CODECS.contains(c.name)) {
                return new RtcError(new IllegalArgumentException("Invalid codec preferences: " + c.name));
            }
            names.add(c.name);
        }
        this.codecs = names;
        return new RtcError(null);
    }
}
