// Stand-in for the custom WebRTC build the voice engine was made for (no served artifact has its
// members and its native library cannot load here). Plain Java, called members only.
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final String id;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always true here; WebRTC returns the native call's result.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
