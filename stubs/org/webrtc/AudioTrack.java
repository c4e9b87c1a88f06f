// Stand-in for the custom WebRTC build the voice engine was made for (no served artifact has its
// members and its native library cannot load here). Plain Java, called members only.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;
    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }

    /**
     * Only stored here; WebRTC applies it to playout.
     */
    public void setVolume(double volume) {
        this.volume = volume;
    }

    /** The playout gain last set (1.0 by default). */
    double volume() {
        return volume;
    }
}
