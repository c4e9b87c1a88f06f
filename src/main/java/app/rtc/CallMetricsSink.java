/*
 * Receives call quality metrics and supplies the account id that tags this side's latency pings.
 */
package app.rtc;

public interface CallMetricsSink {

    String getBindAccountId();

    boolean isEventReportEnabled();

    boolean isReportEnabled();

    void reportMetrics(
            final float delayS,
            final float signalLevel,
            final float qualityRating,
            final float selfDelayS
    );
}
