/*
 * Periodically pulls WebRTC stats for a voice session, derives jitter, packet loss, byte totals
 * and round-trip figures, logs them and forwards them to the engine's event reporter. start
 * schedules pollStats on NetworkExecutor at the engine's report interval. Each poll asks the stats
 * collector for a report, which arrives through statsCallback into parseReport; if the collector
 * takes its fallback path, resetStats runs instead. parseReport updates the fields read by the
 * getters and bitrate properties, and reportStats queues a NetworkExecutor task that calls
 * reportToEngine. Remote address, port and byte counters are volatile, so writes from the stats
 * path are visible to readers on other threads.
 */
package app.rtc

import app.rtc.util.NetworkExecutor
import audio.route.AudioRouteController
import com.ixtefen.android.vodka.engine.WebRTCEngine
import logging.Logger
import org.webrtc.RTCStats
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import java.math.BigInteger
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WebRtcQualityMonitor(
    private val statsScheduler: StatsCollector?,
    private val engine: WebRTCEngine?,
    private val audioRouteProvider: AudioRouteController?
) {
    /**
     * Handle of the repeating poll task; null while no poll is scheduled.
     */
    private var scheduledReport: ScheduledFuture<*>? = null
    /**
     * Set on each start and left as is by stop; 0 means never started, which makes elapsedSeconds
     * return 0.
     */
    private var startTimeMillis: Long = 0

    private var jitter = 0.0

    @Volatile
    private var remoteAddress = ""

    @Volatile
    private var remotePort = 0
    private var lossRate = 0f

    @Volatile
    private var bytesSent: Long = 0

    @Volatile
    private var bytesReceived: Long = 0

    /**
     * Created once per monitor, so every poll passes the same callback into the stats collector.
     */
    private val statsCallback =
        RTCStatsCollectorCallback { report: RTCStatsReport -> this.onStatsReport(report) }

    fun start() {
        // Cancelling first keeps at most one poll task alive across repeated start calls, and
        // leaves none if the checks below return early.
        stop()
        val webRTCEngine: WebRTCEngine? = this.engine
        if (webRTCEngine == null) {
            return
        }
        if (!webRTCEngine.isEventReportEnabled) {
            Logger.debug("WebRTC quality monitor skipped because quality stats reporting is disabled")
            return
        }
        startTimeMillis = System.currentTimeMillis()
        val eventReportIntervalMs = webRTCEngine.eventReportIntervalMs
        // The first poll waits a full interval, and with fixed delay each later poll is timed from
        // the end of the previous run. For example, a 2000 ms interval starts the next poll about
        // 2 s after each run returns.
        scheduledReport = NetworkExecutor.scheduleWithFixedDelay(
            Runnable { pollStats(this) },
            eventReportIntervalMs.toLong(),
            eventReportIntervalMs.toLong(),
            TimeUnit.MILLISECONDS
        )
    }

    fun stop() {
        if (scheduledReport != null) {
            // cancel(true) also interrupts the poll if it is running at that moment.
            scheduledReport!!.cancel(true)
            scheduledReport = null
        }
    }

    fun setRemoteCandidate(address: String?, port: Int) {
        // Blank addresses and non-positive ports are ignored, so a stats entry missing either
        // field keeps the previously known value.
        if (address != null && !address.isBlank()) {
            remoteAddress = address
        }
        if (port > 0) {
            remotePort = port
        }
    }

    fun getJitter(): Float {
        return jitter.toFloat()
    }

    fun getLossRate(): Float {
        return lossRate
    }

    fun getRemoteAddress(): String {
        return remoteAddress
    }

    fun getRemotePort(): Int {
        return remotePort
    }

    /**
     * Returns the average receive rate in bytes/second since the monitor was started.
     */
    val receiveBitrate: Long
        get() {
            // Uses whole seconds: 50,000 bytes after 10.9 s elapsed gives 50,000 / 10 = 5,000, and
            // during the first second the result is 0.
            val elapsed = elapsedSeconds()
            if (elapsed <= 0) return 0
            return bytesReceived / elapsed
        }

    /**
     * Returns the average send rate in bytes/second since the monitor was started.
     */
    val sendBitrate: Long
        get() {
            val elapsed = elapsedSeconds()
            if (elapsed <= 0) return 0
            return bytesSent / elapsed
        }

    private fun onStatsReport(report: RTCStatsReport) {
        parseReport(report)
    }

    private fun parseReport(report: RTCStatsReport) {
        val start: Long = System.currentTimeMillis()
        // Jitter restarts from 0 on each report, so a report without an inbound-rtp entry leaves
        // it at 0.
        jitter = 0.0

        var packetsSent: Long = 0
        var partsSent: Long = 0
        var packetsReceived: Long = 0
        var packetsLost: Long = 0
        var receivedBytes: Long = 0
        var totalPacketSendDelaySeconds = 0.0
        var totalPlayoutDelaySeconds = 0.0
        var totalJitterBufferDelaySeconds = 0.0
        var totalRoundTripTimeSeconds = 0.0
        var currentRoundTripTimeSeconds = 0.0

        // RTP header byte counters (header-only, excludes audio payload)
        var headerBytesSent: Long = 0
        var headerBytesReceived: Long = 0

        // Each stats type overwrites its locals, so with several entries of one type the last one
        // seen wins. The exception is bytesReceived, which is summed across all inbound-rtp
        // entries.
        for (stats in report.statsMap.values) {
            val type = stats.type ?: continue
            when (type) {
                "inbound-rtp" -> {
                    packetsReceived = getLongStat(stats, "packetsReceived")
                    packetsLost = getLongStat(stats, "packetsLost")
                    jitter = getDoubleStat(stats, "jitter")
                    totalPlayoutDelaySeconds =
                        getDoubleStat(stats, "totalPlayoutDelay")
                    totalJitterBufferDelaySeconds =
                        getDoubleStat(stats, "jitterBufferDelay")
                    headerBytesReceived =
                        getLongStat(stats, "headerBytesReceived")
                    receivedBytes += getLongStat(stats, "bytesReceived")
                }

                "remote-inbound-rtp" ->
                    getLongStat(stats, "packetsLost")

                "outbound-rtp" -> {
                    partsSent = getLongStat(stats, "retransmittedPacketsSent")
                    packetsSent = getLongStat(stats, "packetsSent")
                    totalPacketSendDelaySeconds = getDoubleStat(stats, "totalPacketSendDelay")
                    headerBytesSent = getLongStat(stats, "headerBytesSent")
                    // Written straight to the field: if a report has no outbound-rtp entry,
                    // bytesSent keeps its previous value. bytesReceived, by contrast, is always
                    // replaced by this report's sum.
                    bytesSent = getLongStat(stats, "bytesSent")
                }

                "remote-candidate" -> setRemoteCandidate(
                    stats.members["address"] as? String ?: "", stats.members["port"] as? Int ?: 0
                )

                "candidate-pair" -> {
                    currentRoundTripTimeSeconds = getDoubleStat(stats, "currentRoundTripTime")
                    totalRoundTripTimeSeconds = getDoubleStat(stats, "totalRoundTripTime")
                }
            }
        }

        bytesReceived = receivedBytes

        // finalPacketsSent holds the retransmitted count and finalPartsSent the plain sent count;
        // the log and reportStats below both use them in that pairing.
        val finalPacketsSent: Long = partsSent
        val finalPartsSent: Long = packetsSent
        val finalTotalRoundTripTimeSeconds: Double = totalRoundTripTimeSeconds
        val finalHeaderBytesSent: Long = headerBytesSent
        val finalHeaderBytesReceived: Long = headerBytesReceived
        val finalPacketsReceived: Long = packetsReceived
        val finalJitter: Double = jitter
        val finalPacketsLost: Long = packetsLost
        val finalTotalPlayoutDelaySeconds: Double = totalPlayoutDelaySeconds
        val finalTotalJitterBufferDelaySeconds: Double = totalJitterBufferDelaySeconds
        // Loss as a percentage of received plus lost packets: 990 received and 10 lost give 10 /
        // 1000 * 100 = 1.0. With no packets either way the rate is 0.
        lossRate =
            (if (packetsReceived + packetsLost > 0) packetsLost.toFloat() / (packetsReceived + packetsLost).toFloat() * 100f else 0f)

        Logger.debug(
            "[WebRTCQualityMonitor] Voice Quality - Sent: %d, Resent: %d, Received: %d, Lost: %d, Loss Rate: %s%%",
            finalPartsSent,
            finalPacketsSent,
            finalPacketsReceived,
            finalPacketsLost,
            lossRate
        )

        // Per-packet RTP header byte efficiency log
        Logger.debug(
            "[RtpHdrBytes] Out: %dB / %d pkt = %s B/pkt   In: %dB / %d pkt = %s B/pkt",
            finalHeaderBytesSent,
            finalPartsSent,
            formatRatio(finalHeaderBytesSent, finalPartsSent),
            finalHeaderBytesReceived,
            finalPacketsReceived,
            formatRatio(finalHeaderBytesReceived, finalPacketsReceived)
        )

        // Report to the engine's event reporter
        reportStats(
            finalPacketsSent,
            finalPartsSent,
            lossRate,
            totalPacketSendDelaySeconds,
            finalJitter,
            finalTotalPlayoutDelaySeconds,
            finalTotalJitterBufferDelaySeconds,
            currentRoundTripTimeSeconds,
            finalTotalRoundTripTimeSeconds
        )

        val cost = System.currentTimeMillis() - start
        // A parse and queueing step over 300 ms is only logged as a warning; the computed results
        // are still kept.
        if (cost > 300) {
            Logger.warn("WebRTC quality stats parse/report took %d ms", cost)
        }
    }

    private fun reportStats(
        resent: Long, sent: Long, loss: Float, latency: Double,
        rawJitterSeconds: Double, totalPlayoutDelaySeconds: Double,
        totalJitterBufferDelaySeconds: Double, currentRoundTripTimeSeconds: Double,
        totalRoundTripTimeSeconds: Double
    ) {
        // The audio route is resolved on the current thread and captured, while remote address and
        // port are read later inside the queued task.
        val routeInfo = resolveAudioRoute()
        NetworkExecutor.execute(
            Runnable {
                reportToEngine(
                    this,
                    resent, sent, loss, latency,
                    rawJitterSeconds, totalPlayoutDelaySeconds,
                    totalJitterBufferDelaySeconds, currentRoundTripTimeSeconds,
                    totalRoundTripTimeSeconds, routeInfo
                )
            }
        )
    }

    /**
     * Runs when the stats collector takes the fallback instead of delivering a report. It zeroes
     * the cached figures and still queues an all-zero report. startTimeMillis is untouched, so the
     * bitrates read 0 until the next real report.
     */
    private fun resetStats() {
        lossRate = 0f
        jitter = 0.0
        bytesSent = 0
        bytesReceived = 0
        reportStats(
            0, 0, 0f,
            0.0, 0.0, 0.0,
            0.0, 0.0, 0.0
        )
    }

    private fun formatRatio(num: Long, den: Long): String {
        // No packets gives "n/a"; otherwise one decimal place, e.g. 1,200 header bytes over 100
        // packets gives 12.0.
        if (den <= 0) return "n/a"
        return String.format("%.1f", num.toDouble() / den)
    }

    private fun resolveAudioRoute(): Array<String> {
        return try {
            val info = audioRouteProvider?.routeInfo ?: getDefaultRoute()
            // Falls back to the shared unknownRoute pair when there is no provider, fewer than two
            // entries, an empty first or second entry, or an exception. This lets reportToEngine
            // always read indexes 0 and 1.
            if (info.size < 2 || info[0].isNullOrEmpty() || info[1].isNullOrEmpty()) getDefaultRoute() else info
        } catch (e: Exception) {
            Logger.error(e, "Failed to query audio route info")
            getDefaultRoute()
        }
    }

    private fun getDefaultRoute(): Array<String> {
        return unknownRoute
    }

    private fun elapsedSeconds(): Long {
        // 0 before the first start, which the bitrate getters turn into a rate of 0.
        if (startTimeMillis <= 0) return 0
        return (System.currentTimeMillis() - startTimeMillis) / 1000
    }

    private fun getDoubleStat(stats: RTCStats, key: String): Double {
        val value = stats.members[key]
        var `val` = 0.0
        `val` = when (value) {
            is Double -> value
            is BigInteger -> (value as Number).toDouble()
            is Long -> (value as Number).toDouble()
            is Int -> (value as Number).toDouble()
            is Float -> (value as Number).toDouble()
            is String -> value.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
        // Anything below 0.001, negatives included, becomes 0.0; for example, a jitter of 0.0004 s
        // is reported as 0.
        if (`val` < 0.001) return 0.0
        return `val`
    }

    private fun getLongStat(stats: RTCStats, key: String): Long {
        val value = stats.members[key]
        // Only integer and numeric-string members are read; Double or Float members give 0.
        return when (value) {
            is BigInteger -> (value as Number).toLong()
            is Long -> (value as Number).toLong()
            is Int -> (value as Number).toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    companion object {
        private fun pollStats(n: WebRtcQualityMonitor) {
            // Without a stats collector, each scheduled poll does nothing.
            if (n.statsScheduler == null) {
                return
            }
            // The callback feeds parseReport; the Runnable is the fallback that reports zeros.
            n.statsScheduler.getStatsSafely(n.statsCallback, Runnable { reportZeroStats(n) })
        }

        private fun reportZeroStats(n: WebRtcQualityMonitor) {
            Logger.debug("Reporting zero-valued stats because getStats was threshold-skipped")
            n.resetStats()
        }

        private fun reportToEngine(
            n: WebRtcQualityMonitor,
            resent: Long,
            sent: Long,
            loss: Float,
            latency: Double,
            rawJitterSeconds: Double,
            totalPlayoutDelaySeconds: Double,
            totalJitterBufferDelaySeconds: Double,
            currentRoundTripTimeSeconds: Double,
            totalRoundTripTimeSeconds: Double,
            routeInfo: Array<String>
        ) {
            // With no engine or no event reporter the report is dropped without logging; a null
            // channel id is sent as an empty string.
            val selfEngine = n.engine ?: return
            val eventReporter = selfEngine.getEventReporter() ?: return
            val channelId = selfEngine.getChannelId()
            eventReporter.reportVoiceQuality(
                if (channelId != null) channelId else "",
                n.remoteAddress,
                n.remotePort,
                resent,
                sent,
                loss,
                latency, rawJitterSeconds, totalPlayoutDelaySeconds,
                totalJitterBufferDelaySeconds, currentRoundTripTimeSeconds,
                totalRoundTripTimeSeconds,
                selfEngine.getAverageDataChannelLatency(),
                selfEngine.getAverageDataChannelLoss(),
                routeInfo[0], routeInfo[1]
            )
        }

        /**
         * Shared by every fallback; getDefaultRoute returns this same array rather than a copy.
         */
        private val unknownRoute: Array<String> = arrayOf<String>("unknown", "unknown")
    }
}
