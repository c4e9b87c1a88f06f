// Stand-in for the custom WebRTC build the voice engine was made for (no served artifact has its
// members and its native library cannot load here). Plain Java, called members only.
// Transport: one UDP socket on 127.0.0.1. ICE checks, consent checks, the data channel and 20 ms
// audio packets go to the remote candidate (the media server stand-in), which sends them back;
// connectivity, RTT, packet counts and jitter in getStats are measured on that traffic.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }
    public enum TcpCandidatePolicy { ENABLED, DISABLED }
    public enum CandidateNetworkPolicy { ALL, LOW_COST }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
        public boolean audioJitterBufferFastAccelerate;
        public int audioJitterBufferMaxPackets = 50;
        public int audioJitterBufferMinDelayMs;
        public int audioJitterBufferMaxDelayMs;
        public boolean enableDscp;
        public int iceConnectionReceivingTimeout = -1;
        public Integer iceUnwritableTimeMs;
        public Integer iceUnwritableMinChecks;
        public Integer iceCheckMinInterval;
        public Integer stunCandidateKeepaliveIntervalMs;
        public Integer stableWritableConnectionPingIntervalMs;
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidateError(IceCandidateErrorEvent event) {}

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    private static final byte PKT_CHECK = 0;
    private static final byte PKT_DATA = 1;
    private static final byte PKT_AUDIO = 2;
    private static final Pattern CANDIDATE = Pattern.compile("candidate:\\S+ \\d+ udp \\d+ (\\S+) (\\d+) typ (\\S+)");
    private static final Pattern MSID = Pattern.compile("a=msid:(\\S+) (\\S+)");

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> daemon(r, "pc-signaling"));
    private final ScheduledExecutorService networkThread = Executors.newScheduledThreadPool(1, r -> daemon(r, "pc-network"));
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final long sessionId = Math.abs(new SecureRandom().nextLong() % 1_000_000_000_000L);
    private final Map<Integer, Long> pendingChecks = new HashMap<>();

    private DataChannel dataChannel;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile String iceUfrag = randomToken(4);
    private volatile String icePwd = randomToken(22);
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile boolean playout = true;
    private volatile boolean closed;
    private DatagramSocket socket;
    private volatile InetSocketAddress remote;
    private volatile String remoteType = "host";
    private ScheduledFuture<?> checkTask;
    private ScheduledFuture<?> audioTask;
    private volatile long lastReplyMs;
    private int checkSeq;
    private int sdpVersion = 1;

    // Counters behind getStats.
    private long packetsSent, bytesSent, packetsReceived, bytesReceived, audioSeq;
    private double rttTotal, rttCurrent, jitter, lastTransit = -1;
    private int rttCount;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType) {
        return addTransceiver(mediaType, new RtpTransceiver.RtpTransceiverInit());
    }

    /**
     * The mediaType argument is ignored here, so a video request still gives a transceiver that
     * buildOffer writes as an m=audio section, unlike WebRTC, which creates a video transceiver.
     */
    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        if (closed) throw new IllegalStateException("PeerConnection is closed");
        RtpTransceiver t = new RtpTransceiver(transceivers.size(), init.direction);
        // In this stub, adding a transceiver or the first data channel never calls
        // onRenegotiationNeeded, unlike WebRTC, which fires it when the session needs a new offer.
        transceivers.add(t);
        return t;
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) return null;
        // Only one channel is kept: a second createDataChannel replaces the first in the SDP and
        // for delivery, and a negative id becomes 1, unlike WebRTC, which supports several
        // channels and assigns ids itself.
        dataChannel = new DataChannel(label, init.id >= 0 ? init.id : 1, this);
        return dataChannel;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    /**
     * Here the flag only zeroes totalPlayoutDelay in getStats, unlike WebRTC, which starts or
     * stops playout of received audio.
     */
    public void setAudioPlayout(boolean playout) {
        this.playout = playout;
    }

    /**
     * The empty body ignores the flag, unlike WebRTC, where it turns audio recording on or off.
     */
    public void setAudioRecording(boolean recording) {
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("PeerConnection is closed");
                return;
            }
            // Only the IceRestart constraint is read; WebRTC also honours others, such as
            // OfferToReceiveAudio.
            if (constraints != null && "true".equals(constraints.find("IceRestart"))) {
                iceUfrag = randomToken(4);
                icePwd = randomToken(22);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            SessionDescription offer = remoteDescription;
            if (closed || offer == null || offer.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildAnswer(offer.description)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            // Only a leading "v=0" is checked and a local answer is taken in any signaling state,
            // unlike WebRTC, which parses the whole SDP and rejects an answer without a remote
            // offer.
            if (closed || sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("Failed to set local " + (sdp == null ? "null" : sdp.type) + " sdp");
                return;
            }
            boolean first = localDescription == null;
            localDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (first) {
                gather();
            }
            startIceIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            if (closed || sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("Failed to set remote " + (sdp == null ? "null" : sdp.type) + " sdp: SessionDescription is NULL or malformed");
                return;
            }
            if (sdp.type == SessionDescription.Type.ANSWER && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onSetFailure("Failed to set remote answer sdp: Called in wrong state: " + signalingState);
                return;
            }
            remoteDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            for (String line : sdp.description.split("\r?\n")) {
                // Each parsed candidate overwrites remote, so only the last one is ever used,
                // unlike WebRTC's ICE, which tries pairs of all candidates.
                if (line.startsWith("a=candidate:")) takeRemoteCandidate(line.substring(2));
            }
            updateRemoteStreams(sdp.description);
            sdpObserver.onSetSuccess();
            startIceIfReady();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || candidate == null || !takeRemoteCandidate(candidate.sdp)) {
            return false;
        }
        signalingThread.execute(this::startIceIfReady);
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        signalingThread.execute(() -> callback.onStatsDelivered(buildStats()));
    }

    public void close() {
        if (closed) return;
        closed = true;
        synchronized (this) {
            if (checkTask != null) checkTask.cancel(false);
            if (audioTask != null) audioTask.cancel(false);
            if (socket != null) socket.close();
            if (dataChannel != null) dataChannel.setState(DataChannel.State.CLOSED);
        }
        iceState = IceConnectionState.CLOSED;
        signalingState = SignalingState.CLOSED;
        networkThread.shutdownNow();
        signalingThread.shutdown();
    }

    public void dispose() {
        close();
    }

    // ---- SDP ----

    private synchronized String buildOffer() {
        StringBuilder sb = header();
        for (RtpTransceiver t : transceivers) {
            audioSection(sb, t.mid, t.codecs, directionOf(t.getDirection()), t.getSender().track(), "actpass");
        }
        if (dataChannel != null) {
            dataSection(sb, transceivers.size(), "actpass");
        }
        return sb.toString();
    }

    private synchronized String buildAnswer(String offer) {
        StringBuilder sb = header();
        int index = 0;
        for (String section : offer.split("(?=\r?\nm=)")) {
            if (!section.contains("m=")) continue;
            String mid = find(section, "a=mid:(\\S+)", String.valueOf(index));
            if (section.contains("m=application")) {
                dataSection(sb, Integer.parseInt(mid), "active");
            } else {
                String dir = section.contains("a=sendonly") ? "recvonly" : section.contains("a=recvonly") ? "sendonly" : "sendrecv";
                RtpTransceiver t = index < transceivers.size() ? transceivers.get(index) : null;
                audioSection(sb, Integer.parseInt(mid), t == null ? List.of("opus") : t.codecs, dir, t == null ? null : t.getSender().track(), "active");
            }
            index++;
        }
        return sb.toString();
    }

    private StringBuilder header() {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\no=- ").append(sessionId).append(' ').append(++sdpVersion).append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sb.append("a=group:BUNDLE");
        int n = transceivers.size() + (dataChannel != null ? 1 : 0);
        for (int i = 0; i < n; i++) sb.append(' ').append(i);
        sb.append("\r\na=extmap-allow-mixed\r\na=msid-semantic: WMS\r\n");
        return sb;
    }

    private void transport(StringBuilder sb, int mid, String setup) {
        sb.append("c=IN IP4 0.0.0.0\r\n");
        sb.append("a=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd).append("\r\n");
        sb.append("a=ice-options:trickle\r\n");
        // The fingerprint is derived from sessionId with no certificate behind it, and no DTLS or
        // SRTP runs on the socket, unlike WebRTC, where it names the DTLS certificate.
        sb.append("a=fingerprint:sha-256 ").append(fingerprint()).append("\r\n");
        sb.append("a=setup:").append(setup).append("\r\na=mid:").append(mid).append("\r\n");
    }

    private void audioSection(StringBuilder sb, int mid, List<String> codecs, String direction, MediaStreamTrack track, String setup) {
        sb.append("m=audio 9 UDP/TLS/RTP/SAVPF");
        for (String c : codecs) sb.append(' ').append(payloadType(c));
        sb.append("\r\n");
        transport(sb, mid, setup);
        sb.append("a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n");
        sb.append("a=extmap:2 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\r\n");
        sb.append("a=extmap:3 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01\r\n");
        sb.append("a=extmap:4 urn:ietf:params:rtp-hdrext:sdes:mid\r\n");
        sb.append("a=").append(direction).append("\r\n");
        if (track != null) sb.append("a=msid:- ").append(track.id()).append("\r\n");
        sb.append("a=rtcp-mux\r\n");
        for (String c : codecs) {
            int pt = payloadType(c);
            switch (c) {
                case "opus":
                    sb.append("a=rtpmap:").append(pt).append(" opus/48000/2\r\n");
                    sb.append("a=rtcp-fb:").append(pt).append(" transport-cc\r\n");
                    sb.append("a=fmtp:").append(pt).append(" minptime=10;useinbandfec=1\r\n");
                    break;
                case "red":
                    sb.append("a=rtpmap:").append(pt).append(" red/48000/2\r\na=fmtp:").append(pt).append(" 111/111\r\n");
                    break;
                case "telephone-event":
                    sb.append("a=rtpmap:").append(pt).append(" telephone-event/8000\r\n");
                    break;
                default:
                    sb.append("a=rtpmap:").append(pt).append(' ').append(c).append("/8000\r\n");
            }
        }
        sb.append("a=ssrc:").append(1000 + mid).append(" cname:").append(sessionId).append("\r\n");
    }

    private void dataSection(StringBuilder sb, int mid, String setup) {
        sb.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
        transport(sb, mid, setup);
        sb.append("a=sctp-port:5000\r\na=max-message-size:262144\r\n");
    }

    private static String directionOf(RtpTransceiver.RtpTransceiverDirection d) {
        switch (d) {
            case SEND_ONLY: return "sendonly";
            case RECV_ONLY: return "recvonly";
            case INACTIVE: case STOPPED: return "inactive";
            default: return "sendrecv";
        }
    }

    private static int payloadType(String codec) {
        return PeerConnectionFactory.PAYLOAD_TYPES[PeerConnectionFactory.AUDIO_CODECS.indexOf(codec)];
    }

    private String fingerprint() {
        StringBuilder sb = new StringBuilder();
        long seed = sessionId;
        for (int i = 0; i < 32; i++) {
            if (i > 0) sb.append(':');
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            sb.append(String.format("%02X", (seed >>> 56) & 0xff));
        }
        return sb.toString();
    }

    private static String find(String text, String regex, String fallback) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : fallback;
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    /** Streams are announced by a=msid lines of the remote sections that send to us. */
    private void updateRemoteStreams(String sdp) {
        Map<String, String> seen = new LinkedHashMap<>();
        for (String section : sdp.split("(?=\r?\nm=)")) {
            if (!section.contains("m=audio") || section.contains("a=recvonly") || section.contains("a=inactive")) continue;
            Matcher m = MSID.matcher(section);
            if (m.find() && !m.group(1).equals("-")) seen.put(m.group(1), m.group(2));
        }
        for (Map.Entry<String, String> e : seen.entrySet()) {
            if (!remoteStreams.containsKey(e.getKey())) {
                MediaStream stream = new MediaStream(e.getKey());
                stream.audioTracks.add(new AudioTrack(e.getValue(), null));
                remoteStreams.put(e.getKey(), stream);
                // Only onAddStream and onRemoveStream are fired here; onAddTrack and onTrack are
                // never called, unlike WebRTC.
                observer.onAddStream(stream);
            }
        }
        for (String id : new ArrayList<>(remoteStreams.keySet())) {
            if (!seen.containsKey(id)) observer.onRemoveStream(remoteStreams.remove(id));
        }
    }

    // ---- ICE and transport ----

    private boolean takeRemoteCandidate(String candidate) {
        Matcher m = candidate == null ? null : CANDIDATE.matcher(candidate);
        if (m == null || !m.find()) return false;
        remote = new InetSocketAddress(m.group(1), Integer.parseInt(m.group(2)));
        remoteType = m.group(3);
        return true;
    }

    /**
     * Only one loopback host candidate is offered, and iceServers and the candidate policies in
     * config are ignored, unlike WebRTC, which gathers on the device's interfaces and from STUN
     * and TURN servers.
     */
    private void gather() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        try {
            synchronized (this) {
                socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                socket.setSoTimeout(500);
            }
            Thread reader = daemon(this::readLoop, "pc-udp");
            reader.start();
            String c = "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host generation 0 ufrag " + iceUfrag;
            observer.onIceCandidate(new IceCandidate("0", 0, c, ""));
        } catch (IOException e) {
            Logging.log(Logging.Severity.LS_ERROR, "PeerConnection", "Could not open UDP socket: " + e);
            observer.onIceCandidateError(new IceCandidateErrorEvent("127.0.0.1", 0, 701, e.toString()));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private synchronized void startIceIfReady() {
        if (closed || socket == null || remote == null || localDescription == null || remoteDescription == null
                || signalingState != SignalingState.STABLE || checkTask != null) {
            return;
        }
        setIceState(IceConnectionState.CHECKING);
        lastReplyMs = System.currentTimeMillis();
        checkTask = networkThread.scheduleWithFixedDelay(this::checkConnectivity, 0, 250, TimeUnit.MILLISECONDS);
        audioTask = networkThread.scheduleAtFixedRate(this::sendAudio, 20, 20, TimeUnit.MILLISECONDS);
    }

    /**
     * Checks are a one-byte kind and a sequence number, not STUN. CONNECTED follows the first
     * echo, and COMPLETED is never reached. DISCONNECTED follows 2.5 s of silence and FAILED 10 s;
     * these times are fixed and ignore iceConnectionReceivingTimeout and the other timing fields
     * of config, unlike WebRTC.
     */
    private void checkConnectivity() {
        long now = System.currentTimeMillis();
        int seq;
        synchronized (pendingChecks) {
            seq = ++checkSeq;
            pendingChecks.put(seq, System.nanoTime());
        }
        send(PKT_CHECK, ByteBuffer.allocate(4).putInt(seq).array());
        long silence = now - lastReplyMs;
        IceConnectionState s = iceState;
        if (s == IceConnectionState.CONNECTED && silence > 2500) {
            setIceState(IceConnectionState.DISCONNECTED);
        } else if ((s == IceConnectionState.DISCONNECTED || s == IceConnectionState.CHECKING) && silence > 10000) {
            setIceState(IceConnectionState.FAILED);
        }
    }

    /** One 20 ms audio packet while a sending transceiver has a live, enabled track. */
    private void sendAudio() {
        boolean sending = false;
        synchronized (this) {
            for (RtpTransceiver t : transceivers) {
                MediaStreamTrack track = t.getSender().track();
                if (t.getDirection() != RtpTransceiver.RtpTransceiverDirection.RECV_ONLY && track != null
                        && !track.isDisposed() && track.enabled()) {
                    sending = true;
                }
            }
        }
        if (!sending || iceState != IceConnectionState.CONNECTED) return;
        ByteBuffer b = ByteBuffer.allocate(12 + 60);
        long seq;
        synchronized (this) {
            seq = ++audioSeq;
        }
        b.putInt((int) seq).putLong(System.nanoTime());
        if (send(PKT_AUDIO, b.array())) {
            synchronized (this) {
                packetsSent++;
                bytesSent += 60;
            }
        }
    }

    boolean sendDataChannel(byte[] bytes) {
        return send(PKT_DATA, bytes);
    }

    private boolean send(byte kind, byte[] body) {
        DatagramSocket s = socket;
        InetSocketAddress r = remote;
        if (s == null || r == null || s.isClosed()) return false;
        byte[] out = new byte[body.length + 1];
        out[0] = kind;
        System.arraycopy(body, 0, out, 1, body.length);
        try {
            s.send(new DatagramPacket(out, out.length, r));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void readLoop() {
        byte[] buf = new byte[65536];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                return;
            }
            if (p.getLength() < 1) continue;
            byte[] body = new byte[p.getLength() - 1];
            System.arraycopy(buf, 1, body, 0, body.length);
            onPacket(buf[0], body);
        }
    }

    private void onPacket(byte kind, byte[] body) {
        if (kind == PKT_CHECK && body.length >= 4) {
            Long sentAt;
            synchronized (pendingChecks) {
                sentAt = pendingChecks.remove(ByteBuffer.wrap(body).getInt());
                pendingChecks.keySet().removeIf(k -> k < checkSeq - 50);
            }
            if (sentAt == null) return;
            synchronized (this) {
                rttCurrent = (System.nanoTime() - sentAt) / 1e9;
                rttTotal += rttCurrent;
                rttCount++;
            }
            lastReplyMs = System.currentTimeMillis();
            if (iceState != IceConnectionState.CONNECTED) {
                setIceState(IceConnectionState.CONNECTED);
                DataChannel dc = dataChannel;
                if (dc != null) dc.setState(DataChannel.State.OPEN);
            }
        } else if (kind == PKT_DATA) {
            DataChannel dc = dataChannel;
            if (dc != null) dc.deliver(body);
        } else if (kind == PKT_AUDIO && body.length >= 12) {
            ByteBuffer b = ByteBuffer.wrap(body);
            b.getInt();
            double transit = (System.nanoTime() - b.getLong()) / 1e9;
            synchronized (this) {
                packetsReceived++;
                bytesReceived += body.length - 12;
                // Interarrival jitter estimate as RTP does it (RFC 3550, 6.4.1).
                if (lastTransit >= 0) jitter += (Math.abs(transit - lastTransit) - jitter) / 16;
                lastTransit = transit;
            }
        }
    }

    private void setIceState(IceConnectionState state) {
        if (iceState == state || closed) return;
        iceState = state;
        observer.onIceConnectionChange(state);
        observer.onStandardizedIceConnectionChange(state);
        observer.onConnectionChange(toPeerState(state));
    }

    private static PeerConnectionState toPeerState(IceConnectionState s) {
        switch (s) {
            case CHECKING: return PeerConnectionState.CONNECTING;
            case CONNECTED: case COMPLETED: return PeerConnectionState.CONNECTED;
            case DISCONNECTED: return PeerConnectionState.DISCONNECTED;
            case FAILED: return PeerConnectionState.FAILED;
            case CLOSED: return PeerConnectionState.CLOSED;
            default: return PeerConnectionState.NEW;
        }
    }

    /**
     * Some values are derived, not measured as in WebRTC. With 500 packets received and
     * audioJitterBufferMinDelayMs 0, jitterBufferDelay is 500 × 0.02 = 10.0. packetsLost is
     * max(sent, received) minus received. The stat ids are fixed.
     */
    private synchronized RTCStatsReport buildStats() {
        long ts = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> map = new LinkedHashMap<>();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", "audio");
        out.put("packetsSent", packetsSent);
        out.put("bytesSent", java.math.BigInteger.valueOf(bytesSent));
        out.put("headerBytesSent", java.math.BigInteger.valueOf(packetsSent * 12));
        out.put("retransmittedPacketsSent", java.math.BigInteger.ZERO);
        out.put("totalPacketSendDelay", 0.0);
        map.put("OT01A1000", new RTCStats(ts, "outbound-rtp", "OT01A1000", out));
        Map<String, Object> in = new LinkedHashMap<>();
        long expected = Math.max(packetsSent, packetsReceived);
        in.put("kind", "audio");
        in.put("packetsReceived", packetsReceived);
        in.put("packetsLost", (int) (expected - packetsReceived));
        in.put("bytesReceived", java.math.BigInteger.valueOf(bytesReceived));
        in.put("headerBytesReceived", java.math.BigInteger.valueOf(packetsReceived * 12));
        in.put("jitter", jitter);
        in.put("jitterBufferDelay", packetsReceived * Math.max(0.02, config.audioJitterBufferMinDelayMs / 1000.0));
        in.put("totalPlayoutDelay", playout ? packetsReceived * 0.02 : 0.0);
        map.put("IT01A1000", new RTCStats(ts, "inbound-rtp", "IT01A1000", in));
        InetSocketAddress r = remote;
        if (r != null) {
            Map<String, Object> rc = new LinkedHashMap<>();
            rc.put("address", r.getAddress().getHostAddress());
            rc.put("port", r.getPort());
            rc.put("protocol", "udp");
            rc.put("candidateType", remoteType);
            map.put("RC1", new RTCStats(ts, "remote-candidate", "RC1", rc));
            Map<String, Object> pair = new LinkedHashMap<>();
            pair.put("state", iceState == IceConnectionState.CONNECTED ? "succeeded" : "in-progress");
            pair.put("nominated", iceState == IceConnectionState.CONNECTED);
            pair.put("remoteCandidateId", "RC1");
            pair.put("currentRoundTripTime", rttCurrent);
            pair.put("totalRoundTripTime", rttTotal);
            pair.put("responsesReceived", java.math.BigInteger.valueOf(rttCount));
            map.put("CP1", new RTCStats(ts, "candidate-pair", "CP1", pair));
        }
        return new RTCStatsReport(ts, map);
    }
}
