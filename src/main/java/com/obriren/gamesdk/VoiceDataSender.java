/*
 * Every socket action (connecting, writing frames, closing) runs as a task on one single-thread
 * executor, so socket and output change only there and calls keep their order. A frame sent before
 * start's task has run finds no socket and is dropped; one sent after start goes out once
 * connected. After connecting, a daemon reader thread reports MIC_FOCUS frames. When the reader
 * ends, a write fails or stop is called, close runs and reports onConnectChanged(false).
 * onConnectChanged runs on the executor thread, onMicFocusChanged on the reader thread.
 */
package com.obriren.gamesdk;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the game's voice audio to the streaming peer over one TCP connection and reports the
 * connection and the microphone focus the peer grants through a StatusListener.
 * Each frame is a type byte, an int length and the payload; audio payloads start with channels,
 * rate and bits (ints) followed by the PCM bytes.
 */
public class VoiceDataSender {

    public interface StatusListener {
        void onConnectChanged(boolean connected);

        void onMicFocusChanged(boolean hasFocus);
    }

    private static final String TAG = "VoiceDataSender";
    public static final byte AUDIO = 1;
    public static final byte MIC_REQUEST = 2;
    public static final byte MIC_RELEASE = 3;
    /** From the peer: one byte, 1 when the game holds the microphone, 0 when not. */
    public static final byte MIC_FOCUS = 4;

    /** host:port of the peer. */
    private static String peerAddress = "127.0.0.1:47300";

    /**
     * The field is static, so the address applies to every instance. It is read only when start
     * connects, so a live connection keeps its peer.
     */
    public static void setPeerAddress(String hostPort) {
        peerAddress = hostPort;
    }

    private final StatusListener listener;
    private final boolean debug;
    private final ExecutorService sendThread = Executors.newSingleThreadExecutor();
    private Socket socket;
    private DataOutputStream output;

    public VoiceDataSender(StatusListener listener, boolean debug) {
        this.listener = listener;
        this.debug = debug;
    }

    /** Connects unless connected already; the result comes back as onConnectChanged. */
    public void start(Context context) {
        sendThread.execute(() -> {
            // Already connected: a second start neither reconnects nor reports again.
            if (socket != null) {
                return;
            }
            // Splits at the last colon, so h:47300 yields host h and port 47300.
            int colon = peerAddress.lastIndexOf(':');
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(peerAddress.substring(0, colon), Integer.parseInt(peerAddress.substring(colon + 1))), 3000);
                output = new DataOutputStream(s.getOutputStream());
                socket = s;
            } catch (IOException e) {
                if (debug) Log.d(TAG, "connect failed: " + e);
                listener.onConnectChanged(false);
                return;
            }
            listener.onConnectChanged(true);
            // The reader gets this exact socket, so its later close can target only this
            // connection; as a daemon it does not keep the process alive.
            Thread reader = new Thread(() -> read(s), TAG);
            reader.setDaemon(true);
            reader.start();
        });
    }

    public void stop() {
        // Queued behind every earlier frame, so those are written before the socket closes.
        sendThread.execute(() -> close(socket));
    }

    public void requestMic() {
        send(MIC_REQUEST, new byte[0]);
    }

    public void releaseMic() {
        send(MIC_RELEASE, new byte[0]);
    }

    /** Sends data from offset to its end. */
    public void sendAudioData(int channels, int rate, int bits, byte[] data, int offset) {
        // An offset equal to data.length sends a payload of only the 12 header bytes.
        sendAudio(channels, rate, bits, Arrays.copyOfRange(data, offset, data.length));
    }

    /** Unity's float samples (-1..1) go out as 16-bit little-endian PCM. */
    public void sendUnityAudioData(int channels, int rate, float[] data) {
        ByteBuffer pcm = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : data) {
            // Clamps to -1..1, then scales by 32767 with truncation: 0.5 gives 16383, -1 gives
            // -32767 and 2.0 gives 32767.
            pcm.putShort((short) (Math.max(-1f, Math.min(1f, f)) * Short.MAX_VALUE));
        }
        sendAudio(channels, rate, 16, pcm.array());
    }

    private void sendAudio(int channels, int rate, int bits, byte[] pcm) {
        // The three ints take 12 bytes, big-endian as ByteBuffer's default. With 2 channels, 48000
        // Hz, 16 bits and 960 PCM bytes, the payload is 972 bytes and the frame is 977 bytes with
        // type and length.
        ByteBuffer payload = ByteBuffer.allocate(12 + pcm.length);
        payload.putInt(channels).putInt(rate).putInt(bits).put(pcm);
        send(AUDIO, payload.array());
    }

    private void send(final byte type, final byte[] payload) {
        sendThread.execute(() -> {
            if (socket == null) {
                return;
            }
            try {
                output.writeByte(type);
                output.writeInt(payload.length);
                output.write(payload);
                output.flush();
                if (debug) Log.d(TAG, "sent frame " + type + " of " + payload.length + " bytes");
            } catch (IOException e) {
                // A failed write closes this connection and reports the disconnect; frames queued
                // behind it then find no socket and are dropped.
                close(socket);
            }
        });
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte type = in.readByte();
                // Every frame is read in full, even one that is ignored, so the next read starts
                // at a frame boundary.
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                // Only a one-byte MIC_FOCUS payload is acted on; other types and lengths are
                // skipped.
                if (type == MIC_FOCUS && payload.length == 1) {
                    listener.onMicFocusChanged(payload[0] != 0);
                }
            }
        } catch (IOException e) {
            // End of stream or a read error hands the close to the executor, keeping socket
            // changes on that thread.
            sendThread.execute(() -> close(s));
        }
    }

    /** Closes s if it is still the live connection and reports the disconnect once. */
    private void close(Socket s) {
        // After stop, the reader's later close finds socket null and does nothing. An old reader
        // never closes a newer connection, so each connection reports false once.
        if (s == null || s != socket) {
            return;
        }
        socket = null;
        try {
            s.close();
        } catch (IOException ignored) {
        }
        listener.onConnectChanged(false);
    }
}
