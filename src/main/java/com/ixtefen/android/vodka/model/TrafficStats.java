/*
 * An immutable pair of bitrates, fixed at construction and read through getters. No unit
 * conversion happens here. toString prints both values, e.g. new TrafficStats(32000, 24000) gives
 * TrafficStats{send=32000, receive=24000}.
 */
package com.ixtefen.android.vodka.model;

/**
 * Average audio bitrates of the current call, sent and received.
 */
public class TrafficStats {
    private final long sendBitrate;
    private final long receiveBitrate;

    public TrafficStats(long sendBitrate, long receiveBitrate) {
        this.sendBitrate = sendBitrate;
        this.receiveBitrate = receiveBitrate;
    }

    public long getSendBitrate() {
        return sendBitrate;
    }

    public long getReceiveBitrate() {
        return receiveBitrate;
    }

    @Override
    public String toString() {
        return "TrafficStats{send=" + sendBitrate + ", receive=" + receiveBitrate + "}";
    }
}
