// Stand-in for the custom WebRTC build the voice engine was made for (no served artifact has its
// members and its native library cannot load here). Plain Java, called members only.
package org.webrtc;

public final class IceCandidateErrorEvent {
    public final String address;
    public final int port;
    public final int errorCode;
    public final String errorText;

    IceCandidateErrorEvent(String address, int port, int errorCode, String errorText) {
        this.address = address;
        this.port = port;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }
}
