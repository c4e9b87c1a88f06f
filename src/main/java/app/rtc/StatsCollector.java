/*
 * Wraps PeerConnection.getStats and uses statsInFlight to avoid starting a new request while one
 * is pending; meanwhile callers receive the last delivered report. Collection is skipped when the
 * connection is null, when the ICE state is closed, disconnected or failed, or when the member
 * count set through setMemberCount is over the threshold. Of these skips, only the threshold skip
 * runs the onSkip hook. Each delivered report replaces the cached one and clears the in-flight
 * flag.
 */
package app.rtc;

import logging.Logger;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public class StatsCollector {
    private final int memberThreshold;

    private volatile boolean statsInFlight = false;
    private volatile RTCStatsReport cachedReport = null;
    private volatile int memberCount = 0;
    private final PeerConnection peerConnection;

    public StatsCollector(PeerConnection peerConnection, int memberThreshold) {
        this.peerConnection = peerConnection;
        this.memberThreshold = memberThreshold;
    }

    /**
     * Runs from the getStats callback and warns when the request took over 300 ms; e.g. a start of
     * 1000 and a delivery at 1450 logs a 450 ms warning.
     */
    private void onStatsReport(long startTime, RTCStatsCollectorCallback callback, RTCStatsReport report) {
        this.statsInFlight = false;
        this.cachedReport = report;

        long duration = System.currentTimeMillis() - startTime;
        if (duration > 300) {
            Logger.warn("PeerConnection.getStats took %d ms", duration);
        }
        callback.onStatsDelivered(report);
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        // Same as getStatsSafely, but a threshold skip has no hook to run.
        getStatsSafely(callback, null);
    }

    public void getStatsSafely(RTCStatsCollectorCallback callback, Runnable onSkip) {
        if (this.peerConnection == null) {
            Logger.warn("PeerConnection is null in getStatsSafely");
            return;
        }

        if (this.isOverThreshold()) {
            Logger.debug("Skipping getStats: memberCount %d, threshold %d", memberCount, memberThreshold);
            if (onSkip != null) {
                onSkip.run();
            }
            return;
        }

        PeerConnection.IceConnectionState state = peerConnection.iceConnectionState();
        if (state == PeerConnection.IceConnectionState.CLOSED ||
                state == PeerConnection.IceConnectionState.DISCONNECTED ||
                state == PeerConnection.IceConnectionState.FAILED) {
            Logger.warn("PeerConnection in bad state: %s, skipping getStats", state);
            return;
        }

        if (!statsInFlight) {
            statsInFlight = true;
            final long startTime = System.currentTimeMillis();
            try {
                // If getStats throws synchronously, the flag is reset so that a later call can
                // start a new request.
                peerConnection.getStats(report -> onStatsReport(startTime, callback, report));
            } catch (RuntimeException e) {
                statsInFlight = false;
                Logger.logException(e, "PeerConnection getStats failed");
            }
        } else {
            // A request is already running: answer with the last delivered report, if any.
            RTCStatsReport report = cachedReport;
            // Before any report has been delivered, an overlapping call gets no callback at all,
            // only a log line.
            if (report != null) {
                callback.onStatsDelivered(report);
            } else {
                Logger.warn("Stats collection in progress and no cached report available, skipping callback.");
            }
        }
    }

    /**
     * memberCount is volatile, so a count set on one thread is seen by the next threshold check on
     * another.
     */
    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    // A threshold of 0 always skips stats collection.
    public boolean isOverThreshold() {
        // Example: with threshold 5, a count of 5 still collects and a count of 6 skips.
        return this.memberThreshold == 0 || this.memberCount > this.memberThreshold;
    }
}
