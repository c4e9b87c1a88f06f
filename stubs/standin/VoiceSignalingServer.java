// Stand-in for the game's voice signaling server (TCP) and its media server (UDP), on 127.0.0.1.
// Speaks SignalingClient's frame format: 1 protocol byte, then for a non-empty payload a 4-byte
// big-endian length and the CodecUtils-encrypted protobuf (ProtoReq in, MessageNotify out).
// Rooms, members and the requests received are kept in memory. The media side answers every UDP
// datagram by sending it back (ICE checks, data channel bounce-back pings, audio).
// The static admin calls (memberJoin, memberSpeaking, memberLeave, kick, pushSdpUpdate,
// sendReported, dropConnection) act as the other side: other players and the operator.
package standin;

import app.rtc.util.CodecUtils;
import app.rtc.util.SdpCompression;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import protocommon.Common;
import prototcp.Signalingservice;

public final class VoiceSignalingServer {
    private static final int HEARTBEAT = Common.EProtocol.Proto.HEARTBEAT_VALUE;
    private static final int INIT = Common.EProtocol.Proto.INIT_VALUE;
    private static final int ACCOUNT = Common.EProtocol.Proto.ACCOUNT_VALUE;
    private static final int SIGNALING = Common.EProtocol.Proto.SIGNALING_VALUE;

    private static String url;
    private static ServerSocket server;
    private static DatagramSocket media;

    /** token -> account id, filled by the login stand-in. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** channel id -> members in join order. */
    private static final Map<String, Map<String, Member>> rooms = new ConcurrentHashMap<>();
    private static final Map<String, Connection> connections = new ConcurrentHashMap<>();
    /** Every request received, as "account:Proto_NAME". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** The last request body per "account:Proto_NAME". */
    private static final Map<String, ByteString> lastBodies = new ConcurrentHashMap<>();

    private static final class Member {
        final String accountId;
        final String platform;
        /** The client's last offer (null for members played by the admin calls). */
        String offer;

        Member(String accountId, String platform) {
            this.accountId = accountId;
            this.platform = platform;
        }
    }

    private static final class Connection {
        final Socket socket;
        final DataOutputStream out;
        String accountId;
        String channelId;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void frame(int protocol, byte[] payload) throws IOException {
            out.writeByte(protocol);
            if (payload != null && payload.length > 0) {
                out.writeInt(payload.length);
                out.write(payload);
            }
            out.flush();
        }
    }

    private VoiceSignalingServer() {}

    public static synchronized String start() {
        if (url != null) return url;
        try {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            media = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        } catch (IOException e) {
            throw new IllegalStateException("voice signaling stand-in could not start", e);
        }
        daemon("voice-signaling-accept", VoiceSignalingServer::acceptLoop);
        daemon("voice-media-echo", VoiceSignalingServer::echoLoop);
        url = "tcp://127.0.0.1:" + server.getLocalPort();
        return url;
    }

    /** "127.0.0.1:port", the form the login server hands out. */
    static String address() {
        return start().substring("tcp://".length());
    }

    static void issueToken(String token, String accountId) {
        tokens.put(token, accountId);
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void acceptLoop() {
        while (true) {
            try {
                Socket s = server.accept();
                daemon("voice-signaling-conn", () -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void echoLoop() {
        byte[] buf = new byte[65536];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                media.receive(p);
                media.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket socket) {
        Connection c = null;
        try (Socket s = socket) {
            c = new Connection(s);
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int protocol = in.read();
                if (protocol < 0) return;
                if (protocol == HEARTBEAT) {
                    if (c.accountId != null) c.frame(HEARTBEAT, null);
                    continue;
                }
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                byte[] plain = CodecUtils.decrypt(body);
                if (protocol == INIT) {
                    String account = tokens.get(new String(plain, "UTF-8"));
                    if (account == null) return; // unknown token: hang up
                    c.accountId = account;
                    Connection old = connections.put(account, c);
                    if (old != null && old != c) old.socket.close();
                } else if (protocol == SIGNALING && c.accountId != null) {
                    Common.ProtoReq req = Common.ProtoReq.parseFrom(plain);
                    handle(c, req.getCmd(), req.getData());
                }
            }
        } catch (Exception e) {
            // connection ends
        } finally {
            if (c != null && c.accountId != null && connections.remove(c.accountId, c)) {
                leaveRoom(c.accountId, c.channelId);
            }
        }
    }

    private static void handle(Connection c, int cmd, ByteString data) throws Exception {
        Signalingservice.ESignaling.Proto proto = Signalingservice.ESignaling.Proto.forNumber(cmd);
        String name = proto == null ? "cmd" + cmd : proto.name();
        requests.add(c.accountId + ":" + name);
        lastBodies.put(c.accountId + ":" + name, data);
        if (proto == null) return;
        switch (proto) {
            case Proto_JOIN_Channel: {
                Signalingservice.JoinChannelReq req = Signalingservice.JoinChannelReq.parseFrom(data);
                String offer = SdpCompression.extractSdp(req.getOffer());
                Map<String, Member> room = rooms.computeIfAbsent(req.getChannelId(), k -> Collections.synchronizedMap(new LinkedHashMap<>()));
                Member me = new Member(c.accountId, "Android");
                me.offer = offer;
                List<Member> others;
                synchronized (room) {
                    others = new ArrayList<>(room.values());
                    room.remove(c.accountId);
                    room.put(c.accountId, me);
                }
                c.channelId = req.getChannelId();
                Signalingservice.JoinChannelResp resp = Signalingservice.JoinChannelResp.newBuilder()
                        .setChannelId(req.getChannelId())
                        .setAnswer(SdpCompression.buildDescription(Common.EVoiceService.SDP.SDP_ANSWER,
                                serverSdp(offer, others, false), req.getOffer().getSdpIsCompressed()))
                        .setChannelInfo(channelInfo(req.getChannelId()))
                        .build();
                notify(c, cmd, 0, resp.toByteString());
                for (Member m : others) {
                    Connection other = connections.get(m.accountId);
                    if (other != null && !m.accountId.equals(c.accountId)) {
                        notify(other, 7, 0, Signalingservice.OtherJoinChannelNty.newBuilder()
                                .setAccountId(c.accountId).setPlatform(me.platform).build().toByteString());
                    }
                }
                break;
            }
            case Proto_UPDATE_SDP: {
                // ICE restart: answer the new offer.
                Signalingservice.UpdateSDPReq req = Signalingservice.UpdateSDPReq.parseFrom(data);
                String offer = SdpCompression.extractSdp(req.getOffer());
                Member me = member(c.channelId, c.accountId);
                if (me != null) me.offer = offer;
                notify(c, cmd, 0, Signalingservice.UpdateSDPResp.newBuilder()
                        .setAnswer(SdpCompression.buildDescription(Common.EVoiceService.SDP.SDP_ANSWER,
                                serverSdp(offer, othersOf(c.channelId, c.accountId), false), req.getOffer().getSdpIsCompressed()))
                        .build().toByteString());
                break;
            }
            case Proto_SYNC_SPEAKING_STATUS: {
                Signalingservice.SyncSpeakingStatusReq req = Signalingservice.SyncSpeakingStatusReq.parseFrom(data);
                broadcast(c.channelId, c.accountId, 13, Signalingservice.OtherSyncSpeakingStatusNty.newBuilder()
                        .setAccountId(c.accountId).setIsSpeaking(req.getIsSpeaking()).build().toByteString());
                break;
            }
            case Proto_REPORT: {
                for (String target : Signalingservice.ChannelReportReq.parseFrom(data).getAccountIdsList()) {
                    sendReported(target, c.accountId);
                }
                break;
            }
            default:
                break;
        }
    }

    private static Signalingservice.ChannelInfo channelInfo(String channelId) {
        Signalingservice.ChannelInfo.Builder b = Signalingservice.ChannelInfo.newBuilder().setChannelId(channelId);
        for (Member m : snapshot(channelId)) {
            b.addAccountIds(m.accountId);
            b.addAccountInfos(Common.VoiceAccountInfo.newBuilder().setAccountId(m.accountId).setPlatform(m.platform));
        }
        return b.build();
    }

    private static List<Member> snapshot(String channelId) {
        Map<String, Member> room = channelId == null ? null : rooms.get(channelId);
        if (room == null) return Collections.emptyList();
        synchronized (room) {
            return new ArrayList<>(room.values());
        }
    }

    private static Member member(String channelId, String accountId) {
        Map<String, Member> room = channelId == null ? null : rooms.get(channelId);
        return room == null ? null : room.get(accountId);
    }

    private static List<Member> othersOf(String channelId, String accountId) {
        List<Member> out = new ArrayList<>();
        for (Member m : snapshot(channelId)) if (!m.accountId.equals(accountId)) out.add(m);
        return out;
    }

    private static void notify(Connection c, int cmd, int ret, ByteString content) throws Exception {
        Common.MessageNotify n = Common.MessageNotify.newBuilder().setProtocol(SIGNALING).setCmd(cmd).setRet(ret)
                .setAccountId(Math.abs((long) c.accountId.hashCode())).setContent(content).build();
        c.frame(SIGNALING, CodecUtils.encrypt(n.toByteArray()));
    }

    private static void broadcast(String channelId, String from, int cmd, ByteString content) {
        for (Member m : othersOf(channelId, from)) {
            Connection c = connections.get(m.accountId);
            if (c != null) {
                try {
                    notify(c, cmd, 0, content);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void leaveRoom(String accountId, String channelId) {
        Map<String, Member> room = channelId == null ? null : rooms.get(channelId);
        if (room == null || room.remove(accountId) == null) return;
        broadcast(channelId, accountId, 8, Signalingservice.OtherLeaveChannelNty.newBuilder().setAccountId(accountId)
                .setReason(Signalingservice.ESignaling.LeaveReason.LeaveReason_NORMAL).build().toByteString());
    }

    // ---- SDP: the server side of the client's offer ----

    private static final Pattern MID = Pattern.compile("a=mid:(\\S+)");
    private static final Pattern FMTP = Pattern.compile("a=fmtp:111 (\\S+)");

    /**
     * Mirrors the client's offer: its sending section is received, its receiving sections carry the
     * streams of the other members in order. As an answer (offer=false) it is passive; as a
     * server offer it is actpass.
     */
    static String serverSdp(String clientOffer, List<Member> others, boolean asOffer) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- 4611731400430051336 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String[] sections = clientOffer.split("(?=\r?\nm=)");
        StringBuilder mids = new StringBuilder();
        for (String sec : sections) {
            Matcher m = MID.matcher(sec);
            if (sec.contains("m=") && m.find()) mids.append(' ').append(m.group(1));
        }
        sb.append("a=group:BUNDLE").append(mids).append("\r\na=msid-semantic: WMS\r\n");
        int slot = 0;
        boolean first = true;
        for (String sec : sections) {
            if (!sec.contains("m=")) continue;
            Matcher mid = MID.matcher(sec);
            String midValue = mid.find() ? mid.group(1) : "0";
            boolean data = sec.contains("m=application");
            sb.append(data ? "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
            sb.append("c=IN IP4 127.0.0.1\r\na=ice-ufrag:srv1\r\na=ice-pwd:standinstandinstandin1\r\n");
            sb.append("a=fingerprint:sha-256 3A:1F:00:9C:27:51:6B:E0:44:12:8D:70:5A:C3:9E:21:B8:06:F4:1D:62:AB:97:30:C5:08:E9:4F:73:2D:16:BA\r\n");
            sb.append("a=setup:").append(asOffer ? "actpass" : "passive").append("\r\na=mid:").append(midValue).append("\r\n");
            if (first) {
                sb.append("a=candidate:1 1 udp 2122260223 127.0.0.1 ").append(media.getLocalPort()).append(" typ host\r\n");
                first = false;
            }
            if (data) {
                sb.append("a=sctp-port:5000\r\n");
                continue;
            }
            if (sec.contains("a=sendonly") || sec.contains("a=sendrecv")) {
                sb.append("a=recvonly\r\n");
            } else if (slot < others.size()) {
                Member other = others.get(slot++);
                sb.append("a=sendonly\r\na=msid:server-sfu-sid-").append(other.accountId).append(" audio-").append(other.accountId).append("\r\n");
            } else {
                sb.append("a=inactive\r\n");
            }
            Matcher fmtp = FMTP.matcher(sec);
            sb.append("a=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\na=fmtp:111 ").append(fmtp.find() ? fmtp.group(1) : "minptime=10;useinbandfec=1").append("\r\n");
        }
        return sb.toString();
    }

    // ---- Admin calls: the other players and the operator ----

    /** Another player joins the channel: the members get a join notice and a server SDP update. */
    public static void memberJoin(String channelId, String accountId) {
        Map<String, Member> room = rooms.computeIfAbsent(channelId, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
        room.put(accountId, new Member(accountId, "iOS"));
        broadcast(channelId, accountId, 7, Signalingservice.OtherJoinChannelNty.newBuilder()
                .setAccountId(accountId).setPlatform("iOS").build().toByteString());
        for (Member m : othersOf(channelId, accountId)) pushSdpUpdate(m.accountId);
    }

    public static void memberSpeaking(String channelId, String accountId, boolean speaking) {
        broadcast(channelId, accountId, 13, Signalingservice.OtherSyncSpeakingStatusNty.newBuilder()
                .setAccountId(accountId).setIsSpeaking(speaking).build().toByteString());
    }

    public static void memberLeave(String channelId, String accountId) {
        leaveRoom(accountId, channelId);
    }

    /** Sends a server offer (cmd 15) built from the member's last offer and the current room. */
    public static boolean pushSdpUpdate(String accountId) {
        Connection c = connections.get(accountId);
        Member me = c == null ? null : member(c.channelId, accountId);
        if (me == null || me.offer == null) return false;
        try {
            notify(c, 15, 0, Signalingservice.UpdateSDPReq.newBuilder()
                    .setOffer(SdpCompression.buildDescription(Common.EVoiceService.SDP.SDP_OFFER,
                            serverSdp(me.offer, othersOf(c.channelId, accountId), true), false))
                    .build().toByteString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Account notice (1 multi-login .. 5 role changed), then the connection is closed. */
    public static boolean kick(String accountId, int reason) {
        Connection c = connections.get(accountId);
        if (c == null) return false;
        try {
            Common.MessageNotify n = Common.MessageNotify.newBuilder().setProtocol(ACCOUNT).setCmd(reason).build();
            c.frame(ACCOUNT, CodecUtils.encrypt(n.toByteArray()));
            c.socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean sendReported(String accountId, String reporter) {
        Connection c = connections.get(accountId);
        if (c == null) return false;
        try {
            notify(c, 9, 0, Signalingservice.ReportedNty.newBuilder().setReporter(reporter).build().toByteString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Closes the member's TCP connection as a network drop would. */
    public static boolean dropConnection(String accountId) {
        Connection c = connections.get(accountId);
        if (c == null) return false;
        try {
            c.socket.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    public static List<String> members(String channelId) {
        List<String> out = new ArrayList<>();
        for (Member m : snapshot(channelId)) out.add(m.accountId);
        return out;
    }

    public static boolean isConnected(String accountId) {
        return connections.containsKey(accountId);
    }

    /** The last body of a request, e.g. lastRequest("alice", "Proto_MUTE"). */
    public static ByteString lastRequest(String accountId, String protoName) {
        return lastBodies.get(accountId + ":" + protoName);
    }
}
