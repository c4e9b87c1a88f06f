/*
 * Runs SignalingClient against a ServerSocket on loopback and reads its raw frames. These are the
 * encrypted INIT token, a heartbeat exchange that makes the connection ready, and a signaling
 * request for the microphone state. A dynamic-proxy listener records each callback's name, so the
 * test can wait for onTcpReady.
 */
package app.signaling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.rtc.util.CodecUtils;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import protocommon.Common;
import prototcp.Signalingservice;

/** SignalingClient's frames, read off a plain socket. */
@RunWith(RobolectricTestRunner.class)
public class SignalingFrameTest {

    @Test
    public void initHeartbeatAndRequestFrames() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        SignalingClient.SignalingListener listener = (SignalingClient.SignalingListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SignalingClient.SignalingListener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    // Boolean callbacks answer false and all others return null, which suits void
                    // methods.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        // Port 0 takes any free port, and the backlog is 1 since only one client connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SignalingClient client = new SignalingClient("127.0.0.1", server.getLocalPort(), "tok-1",
                    new VodkaNetConfigs(), listener, "room", null);
            // connectToServer runs on its own thread so that this thread can accept the connection
            // and read from it.
            Thread connect = new Thread(client::connectToServer);
            connect.start();
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // INIT: protocol byte, big-endian length, encrypted token.
                assertEquals(Common.EProtocol.Proto.INIT_VALUE, in.read());
                byte[] token = new byte[in.readInt()];
                in.readFully(token);
                // Decrypted with CodecUtils, the token must equal the one given to the client.
                assertEquals("tok-1", new String(CodecUtils.decrypt(token), "UTF-8"));
                // A heartbeat is the protocol byte alone; the reply makes the connection ready.
                assertEquals(Common.EProtocol.Proto.HEARTBEAT_VALUE, in.read());
                new DataOutputStream(s.getOutputStream()).write(Common.EProtocol.Proto.HEARTBEAT_VALUE);
                // Waits up to 5 s, polling every 10 ms, for onTcpReady; on failure the assertion
                // message lists the calls seen.
                long end = System.currentTimeMillis() + 5000;
                while (!calls.contains("onTcpReady") && System.currentTimeMillis() < end) Thread.sleep(10);
                assertTrue(calls.toString(), calls.contains("onTcpReady"));

                client.sendMicrophoneState(true);
                int protocol;
                do {
                    protocol = in.read(); // skip further heartbeats
                } while (protocol == Common.EProtocol.Proto.HEARTBEAT_VALUE);
                // A closed socket reads -1, which ends the loop and fails this check instead of
                // hanging.
                assertEquals(Common.EProtocol.Proto.SIGNALING_VALUE, protocol);
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                // The body decrypts to a ProtoReq whose cmd is the microphone change and whose
                // data parses to the request with isOpen true.
                Common.ProtoReq req = Common.ProtoReq.parseFrom(CodecUtils.decrypt(body));
                assertEquals(Signalingservice.ESignaling.Proto.Proto_CHANGE_MICROPHONE_STATUS_VALUE, req.getCmd());
                assertTrue(Signalingservice.ChangeMicrophoneStatusReq.parseFrom(req.getData()).getIsOpen());
            } finally {
                // Runs even when an assertion fails, and before the server socket closes.
                client.terminate("test end");
            }
        }
    }
}
