/*
 * Measures latency over a WebRTC data channel with bounce-back pings. start registers an observer
 * and schedules sendPing at a fixed delay; each ping carries a type byte, the sender id, a
 * sequence number and the send time. A peer that receives someone else's ping echoes the same body
 * back as a pong. A pong matching the current sequence sets oneWayDelayMs to half the round trip,
 * and this side's own ping coming back sets selfPingMs. These atomics are shared between the
 * executor and channel callbacks, and each update reports both values with engine signal and
 * quality.
 */
package app.rtc;

import com.ixtefen.android.vodka.engine.WebRTCEngine;

import app.rtc.util.BufferReader;
import app.rtc.util.BufferWriter;
import app.rtc.util.NetworkExecutor;

import logging.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.DataChannel;

import prototcp.Signalingservice;

public class DataChannelLatencyMonitor {
    private static final String TAG = "g1.d";

    /**
     * A decoded ping or pong body; the fields are read only through the static accessors.
     */
    private static final class PingPacket {
        private final String sender;
        private final long seq;
        private final long timestampMs;

        private PingPacket(
                final String sender,
                final long seq,
                final long timestampMs
        ) {
            super();
            this.sender = sender;
            this.seq = seq;
            this.timestampMs = timestampMs;
        }

        static long getSeq(PingPacket packet) {
            return packet.seq;
        }

        static long getTimestamp(PingPacket packet) {
            return packet.timestampMs;
        }

        static String getSender(PingPacket packet) {
            return packet.sender;
        }
    }

    private final CallMetricsSink metricsSink;
    private final long pingIntervalMs;
    /**
     * Holds the sequence of the newest ping sent. A reply carrying any other sequence is dropped,
     * so only the latest ping is timed. It starts at 1, so the first ping sends 2.
     */
    private final AtomicLong pingSeq;
    /**
     * Milliseconds; 0 until the first matching pong arrives.
     */
    private final AtomicLong oneWayDelayMs;
    /**
     * Milliseconds; 0 until this side's own ping first comes back.
     */
    private final AtomicLong selfPingMs;
    private final WebRTCEngine engine;
    /**
     * Cleared by stop. The handlers read it once into a local, so the null check and the send use
     * the same reference.
     */
    private DataChannel dataChannel;
    private ScheduledFuture pingTask;

    public DataChannelLatencyMonitor(
            final DataChannel dataChannel,
            final WebRTCEngine engine,
            final CallMetricsSink metricsSink,
            final long pingIntervalMs) {
        super();
        this.dataChannel = dataChannel;
        this.engine = engine;
        this.metricsSink = metricsSink;
        this.pingIntervalMs = pingIntervalMs;
        this.pingSeq = new AtomicLong(1);
        this.oneWayDelayMs = new AtomicLong(0);
        this.selfPingMs = new AtomicLong(0);
    }

    /**
     * Expects an int length, that many sender bytes, then two longs taking 16 bytes. The check
     * rejects a negative length or one that leaves fewer than 16 bytes: with 30 bytes remaining,
     * the sender may be at most 14 bytes. A rejected packet gives null.
     */
    private PingPacket parsePacketReader(
            final BufferReader reader,
            final String messageType
    ) {
        int senderLength = reader.readInt();
        if (senderLength < 0 || senderLength > reader.remaining() - 16) {
            Logger.tag(TAG).warn("onDataChannel invalid %s sender length %d", messageType, senderLength);
            return null;
        }

        return new PingPacket(reader.readString(senderLength), reader.readLong(), reader.readLong());
    }

    /**
     * Wraps the bytes in a new reader; pings are parsed from a copy because the raw bytes are also
     * needed for the echo.
     */
    private PingPacket parsePacket(final byte[] data, final String messageType) {
        return this.parsePacketReader(new BufferReader(ByteBuffer.wrap(data)), messageType);
    }

    private void handleMessage(final DataChannel.Buffer message) {
        DataChannel channel = dataChannel;
        if (channel == null || message == null || message.data == null) {
            return;
        }

        try {
            BufferReader reader = new BufferReader(message.data);
            byte type = reader.readByte();
            if (type == (byte) Signalingservice.ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PING.getNumber()) {
                // The ping body is kept whole, so the pong returns the original sender, sequence
                // and timestamp unchanged.
                byte[] rawPacket = reader.readRemaining();
                PingPacket packet = this.parsePacket(rawPacket, "ping");
                if (packet == null) {
                    return;
                }
                // Without a sink the id is "", so a ping with an empty sender is treated as this
                // side's own.
                String accountId = this.metricsSink != null ? this.metricsSink.getBindAccountId() : "";
                if (Objects.equals(PingPacket.getSender(packet), accountId)) {
                    if (PingPacket.getSeq(packet) != this.pingSeq.get()) {
                        Logger.tag(TAG).warn("onDataChannel self ping seq not equal");
                        return;
                    }

                    // Clamps to 0 in case the wall clock moved backwards between send and receipt.
                    long pingMs = Math.max(
                            0L,
                            System.currentTimeMillis() - PingPacket.getTimestamp(packet)
                    );
                    this.selfPingMs.set(pingMs);
                    Logger.tag(TAG).debug("onDataChannel self Ping %s", Long.valueOf(pingMs));
                    // Converts milliseconds to seconds, so 250 ms becomes 0.25, and sends the new
                    // self ping together with the last one-way delay.
                    this.reportLatency(
                            (float) ((((double) this.oneWayDelayMs.get())) * 1d / 1000d),
                            (float) ((((double) pingMs)) * 1d / 1000d)
                    );
                    return;
                }

                // Another peer's ping: echo it back as a pong
                BufferWriter writer = new BufferWriter(10);
                writer.writeByte(Signalingservice.ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PONG.getNumber());
                writer.writeBytes(rawPacket);
                ByteBuffer response = ByteBuffer.wrap(writer.toByteArray());
                channel.send(new DataChannel.Buffer(response, true));
                return;
            }

            if (type == (byte) Signalingservice.ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PONG.getNumber()) {
                // The pong is read straight from the reader positioned after the type byte, with
                // no copy.
                PingPacket packet = this.parsePacketReader(reader, "pong");
                if (packet == null) {
                    return;
                }
                if (PingPacket.getSeq(packet) != this.pingSeq.get()) {
                    Logger.tag(TAG).warn("onDataChannel onMessage not equal");
                    return;
                }

                // The timestamp is this device's own send time echoed back, so both ends of the
                // measurement use one clock. Sent at 1000 and received at 1180, the delay is 90
                // ms, which assumes both directions take equal time.
                long delayMs = (System.currentTimeMillis() - PingPacket.getTimestamp(packet)) / 2;
                this.oneWayDelayMs.set(delayMs);
                Logger.tag(TAG).debug("onDataChannel onMessage Delay %s", Long.valueOf(delayMs));
                this.reportLatency(
                        (float) ((((double) delayMs)) * 1d / 1000d),
                        (float) ((((double) this.selfPingMs.get())) * 1d / 1000d)
                );
            }
        } catch (RuntimeException ex) {
            Logger.tag(TAG).error(ex, "DataChannel message ignored");
        }
    }

    /**
     * Skipped when there is no channel, or when the account id is empty, which includes having no
     * sink.
     */
    private void sendPing() {
        DataChannel channel = dataChannel;
        if (channel == null) {
            return;
        }
        String accountId = this.metricsSink != null ? this.metricsSink.getBindAccountId() : "";
        if (Objects.equals(accountId, "")) {
            return;
        }
        // The sequence is advanced before sending, so replies to older pings stop matching.
        long seq = this.pingSeq.addAndGet(1);
        // Packet: type, sender length, sender, sequence, send time
        BufferWriter writer = new BufferWriter(10);
        writer.writeByte(Signalingservice.ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PING.getNumber());
        byte[] sender = accountId.getBytes(StandardCharsets.UTF_8);
        writer.writeInt(sender.length);
        writer.writeBytes(sender);
        writer.writeLong(seq);
        writer.writeLong(System.currentTimeMillis());
        ByteBuffer body = ByteBuffer.wrap(writer.toByteArray());
        try {
            // Send errors are logged so the exception does not escape the scheduled task.
            channel.send(new DataChannel.Buffer(body, true));
        } catch (RuntimeException ex) {
            Logger.tag(TAG).error(ex, "DataChannel ping send failed");
        }
    }

    /**
     * Reports only when both the sink and the engine exist; otherwise the update is silently
     * dropped.
     */
    private void reportLatency(
            final float delayS,
            final float selfDelayS
    ) {
        if (this.metricsSink != null && this.engine != null) {
            this.metricsSink.reportMetrics(
                    delayS,
                    this.engine.getSignalLevel(),
                    this.engine.getQualityRating(),
                    selfDelayS
            );
        }
    }

    /**
     * Gives "" for a null channel and "unknown" when state() throws.
     */
    private static String readState(final DataChannel channel) {
        if (channel == null) {
            return "";
        }

        try {
            return channel.state().toString();
        } catch (RuntimeException ex) {
        }

        return "unknown";
    }

    /**
     * Converts the stored milliseconds to seconds, so 90 gives 0.09.
     */
    public double getOneWayDelaySeconds() {
        return ((double) this.oneWayDelayMs.get()) * 1d / 1000d;
    }

    public double getSelfPingSeconds() {
        return ((double) this.selfPingMs.get()) * 1d / 1000d;
    }

    /**
     * Does nothing without a channel; otherwise it attaches the observer and then starts pinging.
     */
    public void start() {
        if (this.dataChannel == null) {
            Logger.tag(TAG).warn("DataChannel start skipped because channel is null");
            return;
        }

        // The callbacks read the field rather than a captured channel, so after stop they log "".
        this.dataChannel.registerObserver(new DataChannel.Observer() {
            @Override  // org.webrtc.DataChannel$Observer
            public void onBufferedAmountChange(final long previousAmount) {
                Logger.tag(TAG).debug(
                        "onDataChannel onBufferedAmountChange %s",
                        readState(dataChannel)
                );
            }

            @Override  // org.webrtc.DataChannel$Observer
            public void onMessage(final DataChannel.Buffer buffer) {
                handleMessage(buffer);
            }

            @Override  // org.webrtc.DataChannel$Observer
            public void onStateChange() {
                Logger.tag(TAG).debug(
                        "onDataChannel onStateChange %s",
                        readState(dataChannel)
                );
            }
        });
        // The first ping goes out after 3000 ms; after that, pingIntervalMs separates the end of
        // one run from the start of the next.
        this.pingTask = NetworkExecutor.scheduleWithFixedDelay(
                this::sendPing,
                3000L,
                this.pingIntervalMs,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * Pinging is cancelled first. The unregister, close and dispose steps are each guarded, so a
     * failure in one does not skip the rest. Clearing the field makes repeat calls do nothing and
     * makes the handlers return early.
     */
    public void stop() {
        if (this.pingTask != null) {
            this.pingTask.cancel(true);
            this.pingTask = null;
        }
        if (this.dataChannel != null) {
            try {
                this.dataChannel.unregisterObserver();
            } catch (RuntimeException ex) {
                Logger.tag(TAG).error(ex, "DataChannel unregisterObserver failed");
            }
            try {
                this.dataChannel.close();
            } catch (RuntimeException ex) {
                Logger.tag(TAG).error(ex, "DataChannel close failed");
            }
            try {
                this.dataChannel.dispose();
            } catch (RuntimeException ex) {
                Logger.tag(TAG).error(ex, "DataChannel dispose failed");
            }
            this.dataChannel = null;
        }
    }
}
