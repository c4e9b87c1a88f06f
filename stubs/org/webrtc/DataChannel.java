// Stand-in for the custom WebRTC build the voice engine was made for (no served artifact has its
// members and its native library cannot load here). Plain Java, called members only.
// The channel's bytes travel over the peer connection's UDP transport (see PeerConnection).
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private final int id;
    private final PeerConnection owner;
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;

    DataChannel(String label, int id, PeerConnection owner) {
        this.label = label;
        this.id = id;
        this.owner = owner;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        this.observer = null;
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return owner.sendDataChannel(bytes);
    }

    /**
     * Here the channel goes straight to CLOSED, never CLOSING, and becomes OPEN when ICE connects,
     * not after an SCTP handshake as in WebRTC.
     */
    public void close() {
        setState(State.CLOSED);
    }

    public void dispose() {
        observer = null;
        state = State.CLOSED;
    }

    void setState(State next) {
        if (state == next || state == State.CLOSED) {
            return;
        }
        state = next;
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }

    void deliver(byte[] bytes) {
        Observer o = observer;
        if (o != null && state == State.OPEN) {
            // Every message arrives as binary because send drops the buffer's flag, unlike WebRTC.
            o.onMessage(new Buffer(ByteBuffer.wrap(bytes), true));
        }
    }
}
