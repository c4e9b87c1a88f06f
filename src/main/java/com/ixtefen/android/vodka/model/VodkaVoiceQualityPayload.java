/*
 * Immutable snapshot of voice quality figures for one channel member, readable only through
 * serialization since it has no getters. Every value, including the eight doubles from sendDelay
 * to dataChannelLoss, is stored as given with no unit conversion or range check.
 */
package com.ixtefen.android.vodka.model;

/** Telemetry payload posted as JSON (Gson, field names as written). */
public class VodkaVoiceQualityPayload {
    private final String appId;
    private final String channelId;
    private final String openId;
    private final String gameId;
    /**
     * Kept as long, so totals past 2,147,483,647 don't wrap as an int would.
     */
    private final long resent;
    private final long sent;
    /**
     * The only float here, stored as passed rather than computed from resent and sent.
     */
    private final float lossRate;
    private final String serverIp;
    private final int serverPort;
    private final double sendDelay;
    private final double jitter;
    private final double playoutDelay;
    private final double jitterBufferDelay;
    private final double currentRtt;
    private final double totalRtt;
    private final double dataChannelLatency;
    private final double dataChannelLoss;
    private final String routeType;
    private final String routeDetail;
    private final String netType;

    /**
     * Twenty positional arguments, with four leading Strings and a run of eight doubles, so an
     * ordering slip at a call site compiles silently; match callers to this order.
     */
    public VodkaVoiceQualityPayload(String appId, String channelId, String openId, String gameId, long resent, long sent, float lossRate, String serverIp, int serverPort, double sendDelay, double jitter, double playoutDelay, double jitterBufferDelay, double currentRtt, double totalRtt, double dataChannelLatency, double dataChannelLoss, String routeType, String routeDetail, String netType) {
        this.appId = appId;
        this.channelId = channelId;
        this.openId = openId;
        this.gameId = gameId;
        this.resent = resent;
        this.sent = sent;
        this.lossRate = lossRate;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.sendDelay = sendDelay;
        this.jitter = jitter;
        this.playoutDelay = playoutDelay;
        this.jitterBufferDelay = jitterBufferDelay;
        this.currentRtt = currentRtt;
        this.totalRtt = totalRtt;
        this.dataChannelLatency = dataChannelLatency;
        this.dataChannelLoss = dataChannelLoss;
        this.routeType = routeType;
        this.routeDetail = routeDetail;
        this.netType = netType;
    }
}
