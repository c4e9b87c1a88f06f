// Stand-in for the streaming peer that com.obriren.gamesdk.VoiceDataSender sends voice audio to
// (not in the tree). A TCP server on 127.0.0.1: it prints and counts the audio it receives and grants the
// microphone on request (MIC_FOCUS 1) and takes it back on release (MIC_FOCUS 0).
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class VoicePeer {
    private static String address;
    /** Audio frames and PCM bytes (without the 12-byte format header) received so far. */
    public static volatile int audioFrames, audioBytes;
    /** Last audio format received: channels, rate, bits. */
    public static volatile int[] lastFormat;

    public static synchronized String start() {
        if (address != null) return address;
        try {
            ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        Socket s = server.accept();
                        Thread c = new Thread(() -> serve(s), "VoicePeer-conn");
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "VoicePeer");
            t.setDaemon(true);
            t.start();
            address = "127.0.0.1:" + server.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return address;
    }

    private static void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            while (true) {
                byte type = in.readByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type == 1) {
                    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(payload);
                    lastFormat = new int[]{b.getInt(), b.getInt(), b.getInt()};
                    audioBytes += payload.length - 12;
                    audioFrames++;
                    System.out.println("voice peer: audio " + lastFormat[0] + "ch " + lastFormat[1] + "Hz " + lastFormat[2] + "bit, " + (payload.length - 12) + " bytes");
                } else if (type == 2 || type == 3) {
                    System.out.println("voice peer: mic " + (type == 2 ? "granted" : "released"));
                    out.writeByte(4);
                    out.writeInt(1);
                    out.writeByte(type == 2 ? 1 : 0);
                    out.flush();
                }
            }
        } catch (IOException ignored) {
        }
    }
}
