// Stand-in for the custom WebRTC build the voice engine was made for (no served artifact has its
// members and its native library cannot load here). Plain Java, called members only.
package org.webrtc;

public class RtpSender {
    private volatile MediaStreamTrack track;

    /**
     * Always true here, and takeOwnership is ignored; WebRTC disposes a replaced track it owns.
     */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
