// Stand-in for the custom WebRTC build the voice engine was made for (no served artifact has its
// members and its native library cannot load here). Plain Java, called members only.
package org.webrtc;

public class RtcError {
    private final RuntimeException error;

    RtcError(RuntimeException error) {
        this.error = error;
    }

    public boolean isError() {
        return error != null;
    }

    public RuntimeException error() {
        return error;
    }
}
