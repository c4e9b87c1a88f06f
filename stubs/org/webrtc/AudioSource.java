// Stand-in for the custom WebRTC build the voice engine was made for (no served artifact has its
// members and its native library cannot load here). Plain Java, called members only.
package org.webrtc;

public class AudioSource {
    private volatile MediaConstraints constraints;
    private volatile boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void updateConstraints(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    MediaConstraints constraints() {
        return constraints;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
