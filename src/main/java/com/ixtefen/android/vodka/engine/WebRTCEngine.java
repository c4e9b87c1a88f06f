/*
 * Runs one WebRTC audio call for the Android SDK. It builds a PeerConnectionFactory and audio
 * device module from VodkaNetConfigs, and rebuilds them only when audio settings or the
 * headset-driven AEC choice change. It then creates a PeerConnection with one SEND_ONLY uplink
 * transceiver and a set number of RECV_ONLY downlink transceivers, and drives offer/answer
 * signaling and ICE candidates. Microphone changes are queued and coalesced, then applied on
 * NetworkExecutor. Remote playback volume is tracked per user. A version counter bumped on each
 * create and teardown makes callbacks from an old connection ignore themselves. The usual order is
 * initializePeerConnectionFactory, createPeerConnection, createInitialOffer or handleServerOffer,
 * then setMicEnabled once ICE connects, then onChannelLeft.
 */
package com.ixtefen.android.vodka.engine;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import logging.Logger;

import com.ixtefen.android.vodka.ReportCallback;
import com.ixtefen.android.vodka.diagnostics.VodkaNativeDiagnostics;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaConnectState;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import app.rtc.AudioExporter;
import app.rtc.AudioPipelineConfig;
import app.rtc.CallMetricsSink;
import app.rtc.DataChannelLatencyMonitor;
import app.rtc.PcmDumpManager;
import app.rtc.PeerEventListener;
import app.rtc.SdpObserverAdapter;
import app.rtc.StatsCollector;
import app.rtc.WebRtcQualityMonitor;
import app.rtc.util.NetworkExecutor;
import app.rtc.util.SdpMunger;
import app.rtc.util.StringUtils;

import app.signaling.VodkaEventReporter;

import audio.route.AudioRouteController;

import app.rtc.audio.ExportCallback;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.NetEqConfig;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtcError;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

public class WebRTCEngine {

    private static final String LOG_TAG = "WebRTCEngine";
    private static final String LOCAL_AUDIO_TRACK_ID = "local_audio_track";
    private static final String DATA_CHANNEL_NAME = "dataChannel";

    /**
     * Process-wide flag, read and written only under the WebRTCEngine.class lock. Once
     * initializeFactoryGlobals has passed field trials to PeerConnectionFactory.initialize, it
     * stays true, and later trial strings are only compared and logged.
     */
    private static boolean fieldTrialsLocked;

    /**
     * The exact field-trial string handed to PeerConnectionFactory.initialize. isDynamicFecEnabled
     * searches it, so it reflects what the process really got rather than the current config.
     */
    private static String activeFieldTrials = "";

    /**
     * Chooses which listener callback fires once the local description is set
     * (onIceRestartSdpSetSuccess or onLocalSdpSetSuccess). It also tags the "[JoinTiming]" log
     * lines.
     */
    private enum OfferPurpose {
        DEFAULT,
        ICE_RESTART
    }

    /**
     * Records both the requested AudioRecord source and the one actually used, plus the reason, so
     * the pipeline config and the logs can show any fallback.
     */
    private static class AudioRecordSourceChoice {
        final int configuredSource;
        final int resolvedSource;
        final String reason;

        AudioRecordSourceChoice(int configuredSource, int resolvedSource, String reason) {
            this.configuredSource = configuredSource;
            this.resolvedSource = resolvedSource;
            this.reason = reason;
        }
    }

    public interface ChannelIdProvider {
        String get();
    }

    public interface LocalUserIdProvider {
        String get();
    }

    public interface SignalingCallback {
        void onSuccess(String result);

        void onFailure(String error);
    }

    public interface MicControlCallback {
        void onResult(MicControlResult result);
    }

    /**
     * Outcome handed to MicControlCallback. Success is decided only by comparing the code with
     * ErrorCode.SUCCESS, so the message is informational.
     */
    public static final class MicControlResult {
        private final int code;
        private final String message;

        private MicControlResult(int code, String message) {
            this.code = code;
            // A null message is stored as "", so getMessage never returns null.
            this.message = message == null ? "" : message;
        }

        public static MicControlResult success() {
            return new MicControlResult(ErrorCode.SUCCESS.getCode(), "");
        }

        public static MicControlResult ofError(ErrorCode errorCode, String message) {
            return new MicControlResult(errorCode.getCode(), message);
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return code == ErrorCode.SUCCESS.getCode();
        }
    }

    private final Context context;
    private final PcmDumpManager pcmDumpController;

    /**
     * Bumped on every createPeerConnection and every cleanupEngineResources. Observers and SDP
     * callbacks capture the value current when they start and drop their work if it has moved on.
     */
    private final AtomicInteger peerConnectionVersion = new AtomicInteger(0);

    private JavaAudioDeviceModule audioDeviceModule;
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * Volatile because signaling methods and observer callbacks read it without holding the engine
     * lock. Those methods copy it into a local first, so a concurrent teardown cannot null it
     * mid-call.
     */
    private volatile PeerConnection peerConnection;
    private AudioSource localAudioSource;
    private AudioTrack localAudioTrack;
    /**
     * The single uplink transceiver. addLocalAudioTrack reuses it across mic on/off cycles and
     * creates a new one only when it is null. Teardown clears it.
     */
    private RtpTransceiver audioTransceiver;

    /**
     * May be null if AudioRouteController construction failed. Every use checks for null, and
     * requestMicRoute then falls back to switching playout directly.
     */
    private AudioRouteController channelAudioManager;
    private ChannelIdProvider channelIdProvider;
    private LocalUserIdProvider localUserIdProvider;
    private PeerEventListener listener;
    private SpeakerDetector speakerDetector;
    private AudioExporter audioStreamProcessor;
    private VodkaNetConfigs netConfigs;
    private AudioPipelineConfig audioAlgorithms;
    private StatsCollector statsCollector;
    private WebRtcQualityMonitor qualityMonitor;
    private volatile VodkaEventReporter eventReporter;
    private CallMetricsSink eventReportConfig;

    /**
     * Zero or less means no call start has been recorded yet. markCallStart and
     * recordSpeakingEvent set it, and reportConnected and onChannelLeft reset it to 0.
     */
    private volatile long callStartTimeMs;
    private volatile int speakingCount;
    private volatile boolean speaking;
    private volatile boolean iceConnected;

    /**
     * Global remote gain, multiplied by each user's own volume in effectiveVolume.
     */
    private volatile float remoteAudioVolume = 1.0f;
    private volatile boolean speakerMuted = false;
    /**
     * One entry per remote user id, or "track:<identityHashCode>" when a stream has no usable id.
     * Each entry holds the user's volume and live tracks.
     */
    private final ConcurrentMap<String, RemoteAudioState> remoteAudioStates = new ConcurrentHashMap<>(4);

    /**
     * Set when ICE enters CHECKING. closeEngine uses it to force a cleanup even when no other
     * resource looks allocated, and teardown clears it again.
     */
    private final AtomicBoolean iceChecking = new AtomicBoolean(false);

    /**
     * Set by closeEngine and cleared by createPeerConnection. While set, addLocalAudioTrack
     * refuses to build a track, and incoming answers, offers and candidates are dropped.
     */
    private volatile boolean leaving = false;
    /**
     * Set by closePeerConnectionOnly before it waits for the engine lock. addDownlinkTracks can
     * therefore see a pending close and stop adding transceivers early.
     */
    private volatile boolean peerClosing = false;

    /**
     * Holds at most one monitor, under DATA_CHANNEL_NAME. Averages over it are taken in
     * getAverageDataChannelLatency and getAverageDataChannelLoss.
     */
    private final ConcurrentMap<String, DataChannelLatencyMonitor> dataChannels = new ConcurrentHashMap<>();

    /**
     * Guards micDesired, micDrainRunning and the swap of pendingMicCallback. The slow capture and
     * route work runs outside this lock.
     */
    private final Object micLock = new Object();
    private volatile boolean micDesired = false;
    private boolean micDrainRunning = false;
    /**
     * Incremented for every setMicEnabled call that has a callback. A callback wrapper fires only
     * if its sequence number is still the latest, so a superseded request is never answered.
     */
    private final AtomicLong micControlSeq = new AtomicLong(0);
    private volatile MicControlCallback pendingMicCallback;

    /**
     * Volatile because observer callbacks on WebRTC threads read it for log tags while signaling
     * threads change it.
     */
    private volatile OfferPurpose offerPurpose = OfferPurpose.DEFAULT;

    /**
     * Only the audio route controller is built here. The factory is made later by
     * initializePeerConnectionFactory, or lazily by ensureFactory from cached configs.
     */
    public WebRTCEngine(Context context) {
        this.context = context;
        this.pcmDumpController = new PcmDumpManager();

        initAudioManager();
    }

    /**
     * Logs the current pipeline description only when debug logging is enabled.
     */
    private void logAlgorithmInfoIfDebug(String trigger) {
        // Returns before touching audioAlgorithms, so describePipeline is only built when the log
        // level is Debug or more verbose.
        if (!isDebugLogEnabled()) {
            return;
        }
        if (audioAlgorithms == null) {
            Logger.tag(LOG_TAG).warn("Algorithm info (%s): <not initialized>", trigger);
            return;
        }
        try {
            // Before describing, the pipeline config is told whether dynamic FEC is really active
            // for this process, so the description matches the locked field trials.
            audioAlgorithms.setDynamicFecLockState(isDynamicFecEnabled());
            logAlgorithmInfoText(trigger, audioAlgorithms.describePipeline());
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to build algorithm info for log, reason=%s", trigger);
        }
    }

    public boolean isEventReportEnabled() {
        // A null netConfigs counts as allowed at the network level. Reporting then still needs an
        // active quality reporter or an enabled metrics sink.
        boolean netEnable = netConfigs == null || netConfigs.isEventReportEnable();
        if (!netEnable) {
            return false;
        }
        return isQualityReporterActive()
                || (eventReportConfig != null && eventReportConfig.isEventReportEnabled());
    }

    public long getEventReportIntervalMs() {
        // Falls back to 8000 ms when configs are missing or the configured interval is zero or
        // negative. For example, a value of -1 gives 8000.
        int intervalMs = netConfigs != null && netConfigs.getEventReportInternal() > 0
                ? netConfigs.getEventReportInternal()
                : 8000;
        Logger.tag(LOG_TAG).debug("Audio quality upload interval: %d ms", intervalMs);
        return intervalMs;
    }

    public boolean isChannelAudioReady() {
        return channelAudioManager != null;
    }

    private void markCallStart() {
        // Only the first call sets the start time and resets the speaking count. Later calls keep
        // the original start, so elapsed time keeps growing.
        if (callStartTimeMs <= 0) {
            callStartTimeMs = System.currentTimeMillis();
            speakingCount = 0;
        }
    }

    private long getCallElapsedMs() {
        // Starting the clock here means that if no start was recorded, the elapsed time returned
        // is about 0 rather than the full epoch time.
        markCallStart();
        return System.currentTimeMillis() - callStartTimeMs;
    }

    private static String formatPercent(int percent) {
        // Turns a whole percent into a fraction string for field trials, for example 5 -> "0.05"
        // and 150 -> "1.5". Dividing by 100 always ends in a finite decimal, so divide without a
        // MathContext cannot throw.
        return new BigDecimal(percent).divide(new BigDecimal(100)).toPlainString();
    }

    /**
     * A null config is replaced by a default VodkaNetConfigs, so every field-trial value falls
     * back to that class's defaults.
     */
    private String buildFieldTrials(VodkaNetConfigs configs) {
        if (configs == null) {
            configs = new VodkaNetConfigs();
        }
        float playoutBufferSizeFactor = configs.getAudioPlayoutBufferSizeFactor();
        // Float.toString followed by stripTrailingZeros gives a short plain number. For example,
        // 1.50f becomes "1.5" and 2.0f becomes "2".
        String playoutBufferField = "WebRTC-AudioDevicePlayoutBufferSizeFactor/"
                + new BigDecimal(Float.toString(playoutBufferSizeFactor)).stripTrailingZeros().toPlainString()
                + "/";
        String periodicStatsField = "WebRTC-AudioDevicePeriodicStats/"
                + (configs.isAudioDevicePeriodicStatsEnable() ? "Enabled" : "Disabled")
                + "/";
        String dtlsConfigField = "WebRTC-VodkaDtlsConfig/"
                + configs.getAudioDtlsParams()
                + "/";
        // Each trial ends in "/", and the optional FEC and loss-simulation parts return "" when
        // disabled. The result can therefore always be parsed as a sequence of "Name/value/"
        // pairs.
        return playoutBufferField
                + periodicStatsField
                + dtlsConfigField
                + buildDynamicFecTrial(configs)
                + buildUplinkLossSimTrial(configs);
    }

    private static String buildDynamicFecTrial(VodkaNetConfigs configs) {
        // With loss_on 5, loss_off 2 and rtt 300, the result is
        // "WebRTC-Audio-DynamicFec/Enabled,loss_on:0.05,loss_off:0.02,rtt_ms:300/".
        if (!configs.isAudioDynamicFecEnabled()) {
            return "";
        }
        return "WebRTC-Audio-DynamicFec/"
                + "Enabled,"
                + "loss_on:" + formatPercent(configs.getAudioDynamicFecLossOnPercent())
                + ",loss_off:" + formatPercent(configs.getAudioDynamicFecLossOffPercent())
                + ",rtt_ms:" + configs.getAudioDynamicFecRttThresholdMs()
                + "/";
    }

    private static String buildUplinkLossSimTrial(VodkaNetConfigs configs) {
        if (!configs.isAudioUplinkLossSimEnabled()) {
            return "";
        }
        return "WebRTC-Vodka-UplinkLossSim/"
                + "Enabled,"
                + "loss:" + formatPercent(configs.getAudioUplinkLossSimLossPercent())
                + ",burst:" + configs.getAudioUplinkLossSimBurstLength()
                + "/";
    }

    /**
     * Synchronized on the class, like the other readers and writers of the two static field-trial
     * fields. It is true only after the trials are locked and the active string contains the FEC
     * trial.
     */
    private static synchronized boolean isDynamicFecEnabled() {
        return fieldTrialsLocked
                && activeFieldTrials != null
                && activeFieldTrials.contains("WebRTC-Audio-DynamicFec/Enabled");
    }

    private static void logWebRtcMessage(String message, Logging.Severity severity, String tag) {
        // Every native WebRTC message at LS_WARNING or above lands here, including errors, and is
        // written at warn level with the message masked.
        Logger.tag(LOG_TAG).warn("Call webRtcLog: " + severity + " " + tag + " " + StringUtils.mask(message));
    }

    private AudioPipelineConfig createAlgorithms(VodkaNetConfigs.AudioAecAlg aecAlg) {
        // Each call builds a throwaway JavaAudioDeviceModule builder. configureAudioModule is run
        // on it only so the new pipeline config can work out its settings; no module is created
        // from it.
        AudioPipelineConfig algorithms = new AudioPipelineConfig(netConfigs, aecAlg);
        algorithms.configureAudioModule(JavaAudioDeviceModule.builder(context));
        return algorithms;
    }

    // Stores the latest target; returns true when the caller has to start draining.
    private boolean queueMicControl(boolean enabled, MicControlCallback callback) {
        // Only the newest target and the newest callback are kept. An earlier callback that has
        // not fired yet is replaced and will never be notified.
        synchronized (micLock) {
            micDesired = enabled;
            if (callback != null) {
                final long seq = micControlSeq.incrementAndGet();
                // The wrapper binds this call's sequence number. A result computed for an older
                // request cannot reach this callback once a newer request has been queued.
                pendingMicCallback = result -> notifyIfCurrentSeq(seq, callback, result);
            } else {
                pendingMicCallback = null;
            }
            // Exactly one caller wins the drain role while a drain is running. Later calls only
            // update micDesired and return false, and the running drain picks the new value up.
            if (!micDrainRunning) {
                micDrainRunning = true;
                return true;
            }
        }
        return false;
    }

    private void notifyIfCurrentSeq(long seq, MicControlCallback callback, MicControlResult result) {
        // A result is dropped when setMicEnabled was called with a callback after this one was
        // queued.
        if (micControlSeq.get() == seq) {
            notifyMicResult(callback, result);
        }
    }

    private void drainMicControl() {
        // Applies the current target, then checks whether it changed meanwhile. If it did, the
        // loop runs again with the newer value. For example: on, then off, then on, all queued
        // during the first apply, costs one more pass for the last value, and the off in between
        // is never applied.
        while (true) {
            boolean enabled;
            synchronized (micLock) {
                enabled = micDesired;
            }
            // Applied outside micLock because capture and route changes are slow.
            // completePendingMicControl takes whichever callback is pending when the result
            // arrives.
            applyMicStateChange(enabled, result -> completePendingMicControl(result));
            synchronized (micLock) {
                // The drain flag is cleared in the same locked block that confirms the target is
                // unchanged. A concurrent queueMicControl therefore either sees the drain still
                // running or starts a new one, and never both or neither.
                if (micDesired == enabled) {
                    micDrainRunning = false;
                    return;
                }
                Logger.tag(LOG_TAG).debug("Drain coalesced micControl target: %s -> %s", enabled, micDesired);
            }
        }
    }

    private void applyMicStateChange(boolean enabled, MicControlCallback userCallback) {
        // Captured only for the debug lines, to show capture state before and after the change.
        boolean startedAt = isCapturing();
        PeerConnection.IceConnectionState iceState = getIceConnectionState();
        // Changes are refused unless ICE is CONNECTED or COMPLETED. A null state, meaning no
        // PeerConnection or a query failure, is also refused with INVALID_STATE.
        if (!isIceStateConnected(iceState)) {
            Logger.tag(LOG_TAG).warn(
                    "Cannot change microphone state to %s, iceState=%s.",
                    enabled ? "enabled" : "disabled",
                    iceState
            );
            Logger.tag(LOG_TAG).debug("micControl(%s) rejected:%s: capture=%s->%s", enabled, iceState, startedAt, isCapturing());
            notifyMicResult(userCallback,
                    MicControlResult.ofError(ErrorCode.INVALID_STATE, "PeerConnection is not connected, iceState=" + iceState));
            return;
        }
        // Capture already matches the target, so only the audio route is refreshed. Success is
        // reported after the route request completes, or at once when the target is stale.
        if (enabled == isCapturing()) {
            Runnable done = userCallback == null ? null : () -> notifyMicSuccess(userCallback);
            updateMicRouteIfCurrent(enabled, "already-state", done);
            Logger.tag(LOG_TAG).debug("micControl(%s) already-state: capture=%s->%s", enabled, startedAt, isCapturing());
            return;
        }
        // Resets the speaker detector's timer before capture starts or stops.
        stopSpeakerDetection();

        // On success the callback is completed later by onMicRouteDone. On failure
        // applyMicCaptureChange has already delivered an error result.
        if (applyMicCaptureChange(enabled, userCallback)) {
            Logger.tag(LOG_TAG).debug("micControl(%s) success: capture=%s->%s", enabled, startedAt, isCapturing());
            return;
        }
        // When enabling failed and the target is still on, the target is turned off and the route
        // is moved back. The drain loop then sees micDesired differ from the value it applied and
        // runs one more pass with false.
        if (enabled && isMicStateCurrent(enabled)) {
            setMicTarget(false);
            requestMicRoute(false, "micControl-rollback", null);
        }
        Logger.tag(LOG_TAG).debug("micControl(%s) failed: capture=%s->%s", enabled, startedAt, isCapturing());
    }

    private boolean applyMicCaptureChange(boolean enabled, MicControlCallback userCallback) {
        // Enabling first builds and attaches a local track. It then checks that the audio device
        // module exists and that no newer off request came in, undoing the track before any error
        // is reported.
        if (enabled) {
            if (!addLocalAudioTrack()) {
                Logger.tag(LOG_TAG).debug("micControl(true) capture start failed");
                notifyMicResult(userCallback,
                        MicControlResult.ofError(ErrorCode.INTERNAL_ERROR, "Failed to create or attach local audio track"));
                return false;
            }
            if (audioDeviceModule == null) {
                Logger.tag(LOG_TAG).error("AudioDeviceModule is null, cannot start recording");
                stopMicCapture();
                notifyMicResult(userCallback,
                        MicControlResult.ofError(ErrorCode.INTERNAL_ERROR, "AudioDeviceModule is null, cannot start recording"));
                return false;
            }
            // A setMicEnabled(false) arriving while the track was built flips micDesired. The
            // half-started capture is then torn down instead of starting recording.
            if (!isMicStateCurrent(true)) {
                Logger.tag(LOG_TAG).debug("micControl(true) cancelled before startRecording: desired flipped to false");
                stopMicCapture();
                notifyMicResult(userCallback,
                        MicControlResult.ofError(ErrorCode.INVALID_STATE, "Microphone start was superseded before recording began"));
                return false;
            }
        }
        // Completion fires after both the route update and the capture change are done.
        AtomicInteger pending = userCallback == null ? null : new AtomicInteger(2);
        // Success needs two completions: the route update, and the capture start or stop below.
        // Each runs done once, so the counter reaches 0 only after both. If recording fails after
        // the route request, capture never runs done, the counter stops at 1, and only the error
        // result is delivered.
        Runnable done = userCallback == null ? null : () -> onMicRouteDone(pending, userCallback);
        requestMicRoute(enabled, "micControl-parallel", done);
        if (enabled) {
            try {
                int sampleRate = netConfigs.getAudioOpusSampleRate();
                int channelCount = netConfigs.getAudioChannelCount();
                // Recording uses the configured Opus sample rate and channel count. A
                // RuntimeException here tears capture down again and reports INTERNAL_ERROR.
                audioDeviceModule.selfStartRecording(sampleRate, channelCount);
                Logger.tag(LOG_TAG).debug("micControl(true) capture start");
                runSafely(done);
            } catch (RuntimeException e) {
                Logger.tag(LOG_TAG).errorException(e, "Failed to start audio recording");
                // The route request above is not cancelled. It may still run and decrement the
                // counter, but success is never sent.
                stopMicCapture();
                notifyMicResult(userCallback,
                        MicControlResult.ofError(ErrorCode.INTERNAL_ERROR, "AudioDeviceModule failed to start recording: " + e.getMessage()));
                return false;
            }
        } else {
            stopMicCapture();
            runSafely(done);
        }
        return true;
    }

    private void stopMicCapture() {
        // Recording is stopped first, then the track is detached from the sender, then the track
        // and source are disposed. Each step is guarded so a failure in one does not skip the
        // rest.
        if (audioDeviceModule != null) {
            try {
                audioDeviceModule.selfStopRecording();
            } catch (RuntimeException e) {
                Logger.tag(LOG_TAG).warnException(e, "Failed to stop audio recording");
            }
        }
        if (audioTransceiver != null && audioTransceiver.getSender() != null) {
            try {
                // setTrack with takeOwnership false leaves disposal to disposeLocalTrack.
                audioTransceiver.getSender().setTrack(null, false);
            } catch (RuntimeException e) {
                Logger.tag(LOG_TAG).warnException(e, "Failed to clear sender track");
            }
        }
        disposeLocalTrack();
        disposeLocalSource();
        Logger.tag(LOG_TAG).debug("micControl(false) capture stop");
    }

    private boolean isCapturing() {
        // Either object counts as capturing. A half-built state, for example a source with no
        // track, is still treated as on, so it is cleaned up when capture is turned off.
        return localAudioTrack != null || localAudioSource != null;
    }

    private synchronized boolean addLocalAudioTrack() {
        // Needs a live factory, PeerConnection and pipeline config, and no leave in progress.
        // Without them a track could be attached to a connection that is being torn down.
        if (leaving || peerConnectionFactory == null || peerConnection == null || audioAlgorithms == null) {
            Logger.tag(LOG_TAG).error("Cannot add local audio track, closing=%s, factory=%s, peerConnection=%s, algs=%s",
                    leaving, peerConnectionFactory, peerConnection, audioAlgorithms);
            return false;
        }

        // The constraints come from the current pipeline config, including PCM dump settings.
        // refreshAudioProcessing later updates them on the live source when the AEC choice
        // changes.
        MediaConstraints audioConstraints = audioAlgorithms.createMediaConstraints(pcmDumpController);
        try {
            localAudioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            if (localAudioSource == null) {
                Logger.tag(LOG_TAG).error("Failed to create local audio source");
                return false;
            }
            localAudioTrack = peerConnectionFactory.createAudioTrack(LOCAL_AUDIO_TRACK_ID, localAudioSource);
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).errorException(e, "Failed to create local audio source or track");
            disposeLocalTrack();
            disposeLocalSource();
            return false;
        }
        if (localAudioSource == null || localAudioTrack == null) {
            Logger.tag(LOG_TAG).error("Failed to create local audio source or track");
            disposeLocalTrack();
            disposeLocalSource();
            return false;
        }

        // The transceiver from createPeerConnection is reused. A new SEND_ONLY one is added only
        // if that initial add failed or teardown cleared it.
        if (audioTransceiver == null) {
            try {
                audioTransceiver = peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            } catch (RuntimeException e) {
                Logger.tag(LOG_TAG).errorException(e, "Failed to add audio transceiver");
                disposeLocalTrack();
                disposeLocalSource();
                return false;
            }
            if (audioTransceiver == null) {
                Logger.tag(LOG_TAG).error("Failed to create audio transceiver");
                disposeLocalTrack();
                disposeLocalSource();
                return false;
            }
            try {
                // A failure to set the direction is only logged. The transceiver is kept and the
                // track is still attached.
                audioTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
            } catch (RuntimeException e) {
                Logger.tag(LOG_TAG).warnException(e, "Failed to set transceiver direction");
            }
        }

        if (audioTransceiver.getSender() == null) {
            Logger.tag(LOG_TAG).error("Audio transceiver sender is null");
            disposeLocalTrack();
            disposeLocalSource();
            return false;
        }

        try {
            // Every failure from here on disposes both the track and the source. isCapturing then
            // reports false and the next attempt starts clean.
            boolean result = audioTransceiver.getSender().setTrack(localAudioTrack, false);
            if (!result) {
                Logger.tag(LOG_TAG).error("Failed to attach local audio track to sender");
                disposeLocalTrack();
                disposeLocalSource();
                return false;
            }
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).errorException(e, "Failed to attach local audio track to sender");
            disposeLocalTrack();
            disposeLocalSource();
            return false;
        }

        Logger.tag(LOG_TAG).debug("Local audio track added: %s", localAudioTrack.id());
        return true;
    }

    private synchronized void disposeLocalTrack() {
        // The field is cleared before disposing, so a second call or a concurrent teardown finds
        // null and does nothing. The isDisposed check avoids disposing a track twice.
        MediaStreamTrack track = localAudioTrack;
        localAudioTrack = null;
        if (track == null) {
            return;
        }
        try {
            if (!track.isDisposed()) {
                track.setEnabled(false);
                track.dispose();
            }
        } catch (Exception e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to dispose localAudioTrack");
        }
    }

    private synchronized void disposeLocalSource() {
        AudioSource source = localAudioSource;
        localAudioSource = null;
        if (source == null) {
            return;
        }
        try {
            if (!source.isDisposed()) {
                source.dispose();
            }
        } catch (Exception e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to dispose audioSource");
        }
    }


    private PeerConnection.IceConnectionState getIceConnectionState() {
        try {
            // Returns null instead of throwing. Callers treat null the same as not connected.
            return peerConnection == null ? null : peerConnection.iceConnectionState();
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to query PeerConnection state");
            return null;
        }
    }

    private static boolean isIceStateConnected(PeerConnection.IceConnectionState state) {
        return state == PeerConnection.IceConnectionState.CONNECTED
                || state == PeerConnection.IceConnectionState.COMPLETED;
    }

    private void logAlgorithmInfoText(String trigger, String algorithmInfo) {
        if (algorithmInfo == null || algorithmInfo.isEmpty()) {
            Logger.tag(LOG_TAG).warn("Algorithm info (%s): <empty>", trigger);
            return;
        }

        Logger.tag(LOG_TAG).debug("Algorithm info (%s) begin", trigger);
        // Splits on LF or CRLF so each pipeline line becomes its own debug entry between begin and
        // end markers.
        String[] lines = algorithmInfo.split("\\r?\\n");
        for (String line : lines) {
            Logger.tag(LOG_TAG).debug("Algorithm info | %s", line);
        }
        Logger.tag(LOG_TAG).debug("Algorithm info (%s) end", trigger);
    }

    public String getAlgorithmInfo() {
        if (audioAlgorithms == null) {
            Logger.tag(LOG_TAG).warn("Algorithm info (getAlgorithmInfo): <not initialized>");
            return "Algorithm info is not initialized.";
        }
        // Unlike logAlgorithmInfoIfDebug, this builds the description whatever the log level. The
        // debug lines inside logAlgorithmInfoText are still filtered by the logger.
        String algorithmInfo = audioAlgorithms.describePipeline();
        logAlgorithmInfoText("getAlgorithmInfo", algorithmInfo);
        return algorithmInfo;
    }

    private void configureAudioSource(
            JavaAudioDeviceModule.Builder moduleBuilder,
            AudioPipelineConfig algorithms
    ) {
        // The resolved source goes to the device module. Both values and the reason go to the
        // pipeline config, so it knows which hardware effects the chosen source brings.
        AudioRecordSourceChoice sourceChoice = resolveRecordSource();
        moduleBuilder.setAudioSource(sourceChoice.resolvedSource);
        algorithms.setAudioRecordSource(sourceChoice.configuredSource, sourceChoice.resolvedSource, sourceChoice.reason);
        Logger.tag(LOG_TAG).warn(
                "AudioRecord source=%s, configured=%s, reason=%s, hardwareAEC=%s, hardwareNS=%s, AGC=%s",
                VodkaNetConfigs.formatAudioRecordSource(sourceChoice.resolvedSource),
                VodkaNetConfigs.formatAudioRecordSource(sourceChoice.configuredSource),
                sourceChoice.reason,
                algorithms.isHardwareAecActive(),
                algorithms.isHardwareNsActive(),
                algorithms.getAgcAlg()
        );
    }

    private AudioRecordSourceChoice resolveRecordSource() {
        return resolveRecordSourceChoice(netConfigs.getAudioRecordSource());
    }

    private AudioRecordSourceChoice resolveRecordSourceChoice(int configuredSource) {
        // An out-of-range value uses the software default: UNPROCESSED from API 24,
        // VOICE_RECOGNITION below it.
        if (!VodkaNetConfigs.isValidAudioRecordSource(configuredSource)) {
            int fallback = getDefaultRecordSource();
            return new AudioRecordSourceChoice(
                    configuredSource,
                    fallback,
                    "invalid AUDIO_RECORD_SOURCE, fallback to software default"
            );
        }
        // UNPROCESSED exists only from API 24 (N). On older devices VOICE_RECOGNITION is used and
        // the requested value is kept for logging.
        if (configuredSource == MediaRecorder.AudioSource.UNPROCESSED
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return new AudioRecordSourceChoice(
                    configuredSource,
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    "UNPROCESSED requires Android 7.0+, fallback to VOICE_RECOGNITION"
            );
        }
        // VOICE_PERFORMANCE exists only from API 29 (Q). Below that it also falls back to
        // VOICE_RECOGNITION.
        if (configuredSource == MediaRecorder.AudioSource.VOICE_PERFORMANCE
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new AudioRecordSourceChoice(
                    configuredSource,
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    "VOICE_PERFORMANCE requires Android 10+, fallback to VOICE_RECOGNITION"
            );
        }
        return new AudioRecordSourceChoice(
                configuredSource,
                configuredSource,
                "explicit net config"
        );
    }

    /**
     * Used only for invalid configured values. Valid ones are honoured subject to the API checks
     * above.
     */
    private int getDefaultRecordSource() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return MediaRecorder.AudioSource.UNPROCESSED;
        }
        return MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }

    private AudioAttributes buildMusicAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private AudioAttributes buildVoiceAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    private AudioAttributes chooseAudioAttributes(boolean headsetConnected) {
        // The music or voice choice comes only from isMusicPlayout, the same rule
        // switchPlayoutForMic uses later. The initial attributes and later switches therefore
        // agree.
        if (isMusicPlayout(headsetConnected)) {
            return buildMusicAttributes();
        }
        return buildVoiceAttributes();
    }

    private AudioAttributes getAudioAttributes() {
        return chooseAudioAttributes(isHeadsetConnected());
    }

    private String usageName(int usage) {
        if (usage == AudioAttributes.USAGE_VOICE_COMMUNICATION) {
            return "VOICE_COMMUNICATION";
        }
        if (usage == AudioAttributes.USAGE_MEDIA) {
            return "MEDIA";
        }
        return String.valueOf(usage);
    }

    /**
     * Playout is MEDIA/music whenever the flag is false and VOICE_COMMUNICATION when it is true.
     */
    private boolean isMusicPlayout(boolean headsetConnected) {
        return !headsetConnected;
    }

    private void switchPlayoutAndRun(boolean enabled, Runnable onDone) {
        // Used when there is no route controller. The done runnable always runs after the playout
        // switch, even if the switch threw.
        switchPlayoutForMic(enabled);
        runSafely(onDone);
    }

    private void switchPlayoutOnly(boolean enabled) {
        switchPlayoutForMic(enabled);
    }

    // No headset -> MEDIA, headset -> VOICE_COMMUNICATION.
    private void switchPlayoutForMic(boolean headsetConnected) {
        // Read once into a local so a concurrent factory release cannot null it between the check
        // and the call.
        JavaAudioDeviceModule module = audioDeviceModule;
        if (module == null) {
            return;
        }
        boolean musicPlayout = isMusicPlayout(headsetConnected);
        int targetUsage = musicPlayout
                ? AudioAttributes.USAGE_MEDIA
                : AudioAttributes.USAGE_VOICE_COMMUNICATION;
        try {
            // The boolean passed is the music flag. A true result is logged but the method does
            // not act on it.
            boolean switched = module.switchPlayout(musicPlayout);
            Logger.tag(LOG_TAG).info(
                    "[Playout] switchPlayout: mic=%s, isMusic=%s, usage=%s(%d), result=%s",
                    headsetConnected, musicPlayout, usageName(targetUsage), targetUsage, switched);
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to switch playout");
        }
    }

    private void onMicRouteDone(AtomicInteger pending, MicControlCallback user) {
        // Called once by the route completion and once by the capture step. The decrement that
        // reaches 0 sends the single success result.
        if (pending.decrementAndGet() == 0) {
            notifyMicResult(user, MicControlResult.success());
        }
    }

    private void requestMicRoute(boolean enabled, String source, Runnable done) {
        // With no route controller, the playout switch and completion run on NetworkExecutor, so
        // the call still returns without blocking.
        if (channelAudioManager == null) {
            NetworkExecutor.execute(() -> switchPlayoutAndRun(enabled, done));
            return;
        }
        // The controller runs the playout switch as its route step and then the completion wrapped
        // in runMicCallback. Exceptions from the completion are logged instead of escaping into
        // the controller.
        channelAudioManager.applyMicrophoneRouteAsync(
                enabled,
                source,
                () -> switchPlayoutOnly(enabled),
                done == null ? null : () -> runMicCallback(done)
        );
    }

    private boolean isMicStateCurrent(boolean enabled) {
        synchronized (micLock) {
            return micDesired == enabled;
        }
    }

    private void updateMicRouteIfCurrent(boolean enabled, String source, Runnable done) {
        // A stale request still runs done at once, so a waiting counter or callback is never left
        // without a result.
        if (!isMicStateCurrent(enabled)) {
            Logger.tag(LOG_TAG).debug("Skip stale mic route update: enabled=%s, reason=%s", enabled, source);
            runSafely(done);
            return;
        }
        requestMicRoute(enabled, source, done);
    }

    private void runSafely(Runnable task) {
        if (task == null) return;
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to run microphone control completion");
        }
    }

    private void runMicCallback(Runnable action) {
        runSafely(action);
    }

    private void completePendingMicControl(MicControlResult result) {
        MicControlCallback callback;
        // The pending callback is taken and cleared under the lock, so each queued callback is
        // notified at most once, even if two drain passes finish close together.
        synchronized (micLock) {
            callback = pendingMicCallback;
            if (callback != null) {
                pendingMicCallback = null;
            }
        }
        notifyMicResult(callback, result);
    }

    private void notifyMicResult(MicControlCallback callback, MicControlResult result) {
        if (callback == null) {
            return;
        }
        try {
            callback.onResult(result);
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to run microphone control completion");
        }
    }

    private void notifyMicSuccess(MicControlCallback callback) {
        notifyMicResult(callback, MicControlResult.success());
    }

    /**
     * Recreates the current PeerConnectionFactory when the headset route requires a different AEC policy.
     */
    private void recreateFactoryIfAecChanged() {
        // Compares the AEC choice for the current headset route with the one the pipeline was
        // built with. A mismatch rebuilds the whole factory, which also tears down any
        // PeerConnection through cleanupAndReleaseFactory.
        if (peerConnectionFactory == null || audioAlgorithms == null) {
            return;
        }
        VodkaNetConfigs.AudioAecAlg currentAlg = resolveAecAlg();
        if (audioAlgorithms.getConfiguredAecAlg() == currentAlg) {
            return;
        }
        Logger.tag(LOG_TAG).debug(
                "Headset route AEC policy changed, recreating PeerConnectionFactory. old=%s, new=%s",
                audioAlgorithms.getConfiguredAecAlg(), currentAlg
        );
        // Passing the cached netConfigs means sameAudioConfigs sees equal configs. The rebuild
        // would then take the reuse path, because the AEC choice from the headset route is not
        // part of that comparison.
        initializePeerConnectionFactory(netConfigs);
    }

    private void ensureFactory() {
        // Lets createPeerConnection work after a full release, rebuilding from the last configs
        // given to initializePeerConnectionFactory.
        if (peerConnectionFactory != null) {
            return;
        }
        Logger.tag(LOG_TAG).debug("PeerConnectionFactory was released, recreating it from cached net configs.");
        initializePeerConnectionFactory(netConfigs);
    }

    /**
     * Initializes the PeerConnectionFactory, reusing it when the audio configs are unchanged.
     */
    public synchronized void initializePeerConnectionFactory(VodkaNetConfigs configs) {
        if (isDebugLogConfig(configs)) {
            Logger.debug("initializePeerConnectionFactory %s", StringUtils.mask(configs.toString()));
        }
        // Only the audio fields in sameAudioConfigs decide reuse. The new configs are still
        // stored, diagnostics are reapplied and the pipeline description is rebuilt, while the
        // device module keeps running.
        if (peerConnectionFactory != null && sameAudioConfigs(netConfigs, configs)) {
            Logger.tag(LOG_TAG).info("initializePeerConnectionFactory: factory reused (audio configs unchanged)");
            netConfigs = configs;
            applyDiagnosticsConfig(configs);
            rebuildAlgorithmsForReuse();
            checkFieldTrialsLocked(configs);
            logAlgorithmInfoIfDebug("initializePeerConnectionFactory[reuse]");
            return;
        }
        // A full rebuild first releases everything, including any live PeerConnection and the
        // device module, because the new module must back the new factory.
        cleanupAndReleaseFactory();
        netConfigs = configs;
        try {
            // PeerConnectionFactory.initialize runs once per process. A failure here leaves no
            // factory, and netConfigs already holds the new configs.
            initializeFactoryGlobals(configs);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(LOG_TAG).errorException(e, "Failed to initialize PeerConnectionFactory globals");
            return;
        }
        applyDiagnosticsConfig(configs);

        // Initialize the audio device module builder
        JavaAudioDeviceModule.Builder adm = JavaAudioDeviceModule.builder(context);

        // Headset state at build time picks the initial playout attributes. Later route changes
        // switch playout through switchPlayoutForMic instead of rebuilding.
        AudioAttributes attributes = getAudioAttributes();
        adm.setAudioAttributes(attributes);
        // Stored in the sameAudioConfigs set, so toggling it forces a new device module.
        boolean dualTrackEnable = netConfigs.isAudioTrackAttributeCacheEnable();
        adm.setAudioTrackAttributeCacheEnabled(dualTrackEnable);
        Logger.tag(LOG_TAG).debug("Dual WebRtcAudioTrack output enable=%s", dualTrackEnable);
        Logger.tag(LOG_TAG).warn("AudioTrack usage=%s(%d)", usageName(attributes.getUsage()), attributes.getUsage());
        // Set audio record state callbacks
        // Register callback methods, every time the audio recording starts or ends, there will be callbacks
        adm.setAudioRecordStateCallback(new JavaAudioDeviceModule.AudioRecordStateCallback() {
            /**
             * Callback method for audio recording start
             */
            @Override
            public void onWebRtcAudioRecordStart() {
                Logger.tag(LOG_TAG).debug("Audio record started");
            }

            /**
             * Callback method for audio recording stop
             */
            @Override
            public void onWebRtcAudioRecordStop() {
                Logger.tag(LOG_TAG).debug("Audio record stopped");
            }
        });

        // Set AudioRecord error callbacks
        adm.setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            // General callback method for audio recording errors
            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Logger.tag(LOG_TAG).error("Audio record error: %s", errorMessage);
            }

            // Error callback method for audio recording initialization
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Logger.tag(LOG_TAG).error("Audio record initialization error: %s", errorMessage);
            }

            // Error callback method for audio recording start failure
            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Logger.tag(LOG_TAG).error("Audio record start error: %s, code: %s", errorMessage, errorCode);
            }
        });

        // Configure sample rate (mono input and output)
        adm.setSampleRate(netConfigs.getAudioOpusSampleRate())
                .setUseStereoOutput(false)
                .setUseStereoInput(false);
        // OpenSL ES is configured only for a positive mode. Zero or less leaves the module's
        // default.
        int openSlesMode = netConfigs.getAudioOpenSLESMode();
        if (openSlesMode > 0) {
            int openSlesPerformanceMode = netConfigs.getAudioOpenSLESPerformanceMode();
            adm.setOpenSLESMode(openSlesMode)
                    .setOpenSLESPerformanceMode(openSlesPerformanceMode);
            Logger.tag(LOG_TAG).debug(
                    "OpenSL ES mode=%d, performanceMode=%s",
                    openSlesMode,
                    VodkaNetConfigs.formatAudioOpenSLESPerformanceMode(openSlesPerformanceMode)
            );
        }

        // A headset route forces AEC to NONE, whatever the configured algorithm.
        VodkaNetConfigs.AudioAecAlg aecAlg = resolveAecAlg();
        Logger.tag(LOG_TAG).warn("Initialize audio processing, configuredAecAlg=%s, resolvedAecAlg=%s",
                netConfigs.getAudioAecAlg(), aecAlg);
        audioAlgorithms = new AudioPipelineConfig(configs, aecAlg);

        try {
            // Pipeline and record-source setup must finish before the module is created. If either
            // throws, audioAlgorithms is cleared and no module or factory is built, so later calls
            // see an uninitialized engine.
            audioAlgorithms.configureAudioModule(adm);
            configureAudioSource(adm, audioAlgorithms);

            // Silence the first N ms of capture to mask the mic-on pop.
            int initialCaptureMuteMs = configs.getAudioInitialCaptureMuteMs();
            // Set even when 0, so a rebuilt module never keeps an earlier mute length.
            adm.setInitialCaptureMuteMs(initialCaptureMuteMs);
            if (initialCaptureMuteMs > 0) {
                Logger.tag(LOG_TAG).warn(
                        "Initial capture mute enabled: silence first %d ms to mask mic-on pop",
                        initialCaptureMuteMs
                );
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(LOG_TAG).errorException(e, "Failed to configure audio processing");
            audioAlgorithms = null;
            return;
        }

        try {
            // Both fields are cleared together on failure, so no module is left without the
            // factory that should own it.
            audioDeviceModule = adm.createAudioDeviceModule();
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(audioDeviceModule)
                    .createPeerConnectionFactory();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(LOG_TAG).errorException(e, "Failed to create PeerConnectionFactory");
            audioDeviceModule = null;
            peerConnectionFactory = null;
            return;
        }

        // A new exporter is bound to the new device module. The old one was released in
        // cleanupEngineResources(true).
        audioStreamProcessor = new AudioExporter(this.context, audioDeviceModule, configs);
        logAlgorithmInfoIfDebug("initializePeerConnectionFactory");
    }

    private void cleanupAndReleaseFactory() {
        cleanupEngineResources(true);
    }

    private void rebuildAlgorithmsForReuse() {
        try {
            // Reuse keeps the running module. This builder exists only so the pipeline config and
            // record-source choice reflect the new configs and current route for diagnostics. Any
            // failure keeps the previous config.
            AudioPipelineConfig algorithms = new AudioPipelineConfig(netConfigs, resolveAecAlg());
            JavaAudioDeviceModule.Builder moduleBuilder = JavaAudioDeviceModule.builder(context);
            algorithms.configureAudioModule(moduleBuilder);
            configureAudioSource(moduleBuilder, algorithms);
            audioAlgorithms = algorithms;
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to rebuild algs for reuse diagnostics; keeping previous algs");
        }
    }

    // Field trials can only be set once per process.
    private void initializeFactoryGlobals(VodkaNetConfigs configs) {
        // Built outside the lock. Only the comparison and the one-time initialize need the class
        // lock.
        String desiredFieldTrials = buildFieldTrials(configs);
        synchronized (WebRTCEngine.class) {
            // After the first successful initialize, a different request only produces a warning.
            // Trials such as dynamic FEC keep their first values until the process restarts.
            if (fieldTrialsLocked) {
                if (!desiredFieldTrials.equals(activeFieldTrials)) {
                    Logger.tag(LOG_TAG).warn(
                            "PeerConnectionFactory already initialized. Requested fieldTrials ignored. requested=%s, active=%s",
                            desiredFieldTrials,
                            activeFieldTrials
                    );
                }
                return;
            }
            // Native WebRTC logs at LS_WARNING and above go through logWebRtcMessage. The internal
            // tracer is off.
            Loggable loggable = (message, severity, tag) -> logWebRtcMessage(message, severity, tag);
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                            .setEnableInternalTracer(false)
                            .setFieldTrials(desiredFieldTrials)
                            .setInjectableLogger(loggable, Logging.Severity.LS_WARNING)
                            .createInitializationOptions()
            );
            // Set only after initialize returns. If it throws, the next call tries again with its
            // own trial string.
            fieldTrialsLocked = true;
            activeFieldTrials = desiredFieldTrials;
            Logger.tag(LOG_TAG).debug("PeerConnectionFactory initialized, fieldTrials=%s", desiredFieldTrials);
        }
    }

    private static void applyRtpPacketLogging(boolean enabled) {
        // Older native libraries lack this JNI symbol. UnsatisfiedLinkError is caught so
        // diagnostics setup cannot abort factory creation.
        try {
            nativeSetRtpPacketLoggingEnabled(enabled);
        } catch (UnsatisfiedLinkError e) {
            Logger.tag(LOG_TAG).warn("RTP packet diagnostic logging is unsupported by the native library");
        }
    }

    private static native void nativeSetRtpPacketLoggingEnabled(boolean enabled);

    private void checkFieldTrialsLocked(VodkaNetConfigs configs) {
        // Used only on the reuse path, to warn when the new configs would need trials different
        // from those already locked.
        String desiredFieldTrials = buildFieldTrials(configs);
        synchronized (WebRTCEngine.class) {
            if (fieldTrialsLocked && activeFieldTrials != null && !activeFieldTrials.equals(desiredFieldTrials)) {
                Logger.tag(LOG_TAG).warn(
                        "Field trials changed in config but are LOCKED at process init; they will NOT "
                                + "take effect until the app restarts. requested=%s, active=%s",
                        desiredFieldTrials,
                        activeFieldTrials
                );
            }
        }
    }

    private void applyDiagnosticsConfig(VodkaNetConfigs configs) {
        boolean rtpEnable = configs.isRtpPacketLogEnable();
        // Applied on both the reuse and rebuild paths, so diagnostic switches take effect without
        // a new factory.
        applyRtpPacketLogging(rtpEnable);
        Logger.tag(LOG_TAG).info("RTP packet diagnostic logging enabled=%s, interval=%dms per direction",
                rtpEnable, 1000);
        boolean watchdogEnable = configs.isThreadWatchdogEnable();
        int watchdogHeartbeatMs = configs.getThreadWatchdogHeartbeatMs();
        int watchdogStallMs = configs.getThreadWatchdogStallThresholdMs();
        int watchdogDumpMs = configs.getThreadWatchdogReDumpIntervalMs();
        // Parameters are set before the enable flag, so an enabled watchdog starts with this
        // config's timings.
        VodkaNativeDiagnostics.setThreadWatchdogParams(watchdogHeartbeatMs, watchdogStallMs, watchdogDumpMs);
        VodkaNativeDiagnostics.setThreadWatchdogEnabled(watchdogEnable);
        Logger.tag(LOG_TAG).info(
                "Thread-stall watchdog enabled=%s, heartbeat=%dms, stall=%dms, reDump=%dms",
                watchdogEnable, watchdogHeartbeatMs, watchdogStallMs, watchdogDumpMs
        );
        // The PCM dump config is refreshed with the same configs and a path under the app cache or
        // files directory.
        pcmDumpController.configure(configs, getPcmDumpPath());
    }

    private String getPcmDumpPath() {
        // Falls back from cache to files dir. If both are null the path is "", and the dump
        // manager gets an empty path.
        File dir = context.getCacheDir();
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (dir == null) {
            Logger.tag(LOG_TAG).warn("No cache/files dir available for PCM dump");
            return "";
        }
        return new File(dir, "vodka_pcm_dump").getAbsolutePath();
    }

    private static boolean isDebugLogConfig(VodkaNetConfigs configs) {
        // Log levels are compared by value. Debug and anything with a lower or equal value count
        // as debug logging.
        return configs != null && configs.getLogLevel() <= VodkaLogLevel.Debug.getValue();
    }

    private boolean isDebugLogEnabled() {
        return isDebugLogConfig(netConfigs);
    }

    private void initAudioManager() {
        try {
            // A failing controller constructor leaves the engine without route control instead of
            // failing construction. Mic routing then falls back to NetworkExecutor.
            setChannelAudioManager(new AudioRouteController(context));
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).errorException(e, "Failed to initialize AudioManager");
            setChannelAudioManager(null);
        }
    }

    void setChannelAudioManager(AudioRouteController audioManager) {
        this.channelAudioManager = audioManager;
        registerAudioManagerCallback(audioManager);
    }

    private void registerAudioManagerCallback(AudioRouteController audioManager) {
        if (audioManager == null) {
            return;
        }
        // Route changes call back into the engine to reselect AEC and switch playout.
        audioManager.setRouteChangedCallback(() -> onHeadsetRouteChanged());
    }

    private void onHeadsetRouteChanged() {
        // AEC is refreshed before the playout switch, so the source constraints change before
        // output moves to the new usage.
        boolean headsetConnected = isHeadsetConnected();
        Logger.tag(LOG_TAG).info("[Route] headset route callback: mic=%s", headsetConnected);
        refreshAudioProcessing();
        switchPlayoutForMic(headsetConnected);
    }

    public void onChannelLeft() {
        // Call counters are reset before teardown, so a report sent during cleanup sees no call in
        // progress.
        long t0 = SystemClock.elapsedRealtime();
        iceConnected = false;
        speaking = false;
        callStartTimeMs = 0;
        speakingCount = 0;
        if (this.channelAudioManager != null) {
            try {
                this.channelAudioManager.onChannelLeft();
            } catch (RuntimeException e) {
                Logger.tag(LOG_TAG).warnException(e, "Failed to cleanup channel audio route");
            }
        }
        long tAudio = SystemClock.elapsedRealtime();
        Logger.tag(LOG_TAG).info("[CleanupTiming] audioManager.onChannelLeft took %d ms", tAudio - t0);
        // Keeps the factory and device module for the next call. The timing log includes any wait
        // for the engine lock held by another synchronized operation.
        this.closePeerConnectionOnly();
        Logger.tag(LOG_TAG).info("[CleanupTiming] closePeerConnectionOnly(incl lock wait) took %d ms", SystemClock.elapsedRealtime() - tAudio);
        // Cleared after teardown, so per-user volumes kept by cleanupEngineResources do not
        // outlive the channel.
        this.remoteAudioStates.clear();
        Logger.tag(LOG_TAG).info("[CleanupTiming] onChannelLeft total took %d ms", SystemClock.elapsedRealtime() - t0);
    }

    private boolean isHeadsetConnected() {
        // Reports the route controller's microphone-enabled flag. That flag is the input for
        // playout attributes, source constraint refresh and isConnectedWithMic.
        return channelAudioManager != null && channelAudioManager.isMicrophoneEnabled();
    }

    private boolean isHeadsetRoute() {
        if (channelAudioManager == null) {
            return false;
        }
        try {
            // Any failure counts as no headset route, which keeps software AEC on.
            return channelAudioManager.hasActiveRoute();
        } catch (Exception e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to query headset route state, keep AEC enabled");
            return false;
        }
    }

    private VodkaNetConfigs.AudioAecAlg resolveAecAlg() {
        // A headset route turns software AEC off.
        if (isHeadsetRoute()) {
            // Returned for any active route reported by the controller.
            return VodkaNetConfigs.AudioAecAlg.NONE;
        }
        return netConfigs.getAudioAecAlg();
    }

    private boolean sameAudioConfigs(VodkaNetConfigs oldConfigs, VodkaNetConfigs newConfigs) {
        // Any null configs counts as different and forces a rebuild. Fields outside this list,
        // such as jitter buffer or ICE settings, are applied per PeerConnection and do not need a
        // new factory.
        return oldConfigs != null && newConfigs != null
                && oldConfigs.getAudioAecAlg() == newConfigs.getAudioAecAlg()
                && oldConfigs.getAudioOpusSampleRate() == newConfigs.getAudioOpusSampleRate()
                && oldConfigs.getAudioOpenSLESMode() == newConfigs.getAudioOpenSLESMode()
                && oldConfigs.getAudioOpenSLESPerformanceMode() == newConfigs.getAudioOpenSLESPerformanceMode()
                && oldConfigs.isAudioTrackAttributeCacheEnable() == newConfigs.isAudioTrackAttributeCacheEnable()
                && oldConfigs.getAudioInitialCaptureMuteMs() == newConfigs.getAudioInitialCaptureMuteMs()
                && oldConfigs.getAudioRecordSource() == newConfigs.getAudioRecordSource();
    }

    /**
     * Releases the PeerConnection while keeping the AudioDeviceModule and PeerConnectionFactory.
     */
    public void closePeerConnectionOnly() {
        // Set before taking the engine lock, so addDownlinkTracks running under that lock can
        // abort early.
        peerClosing = true;
        closeEngine(false);
    }

    private synchronized void closeEngine(boolean releaseFactory) {
        // leaving and a false mic target are set first. Signaling entry points and
        // addLocalAudioTrack start refusing work even if cleanup then finds nothing to release.
        leaving = true;
        setMicTarget(false);
        // Cleanup is skipped only when ICE was not checking and nothing is allocated.
        // compareAndSet also clears the checking flag in the same step.
        if (!iceChecking.compareAndSet(true, false) && !hasResourcesToRelease(releaseFactory)) {
            return;
        }
        cleanupEngineResources(releaseFactory);
    }

    private boolean hasResourcesToRelease(boolean releaseFactory) {
        // For a PeerConnection-only close, only call-scoped objects count. Factory-level objects
        // are checked only when the factory is being released as well.
        boolean hasSessionResources = peerConnection != null
                || hasRemoteAudioTracks()
                || !dataChannels.isEmpty()
                || localAudioTrack != null
                || localAudioSource != null
                || audioTransceiver != null
                || qualityMonitor != null;
        if (hasSessionResources || !releaseFactory) {
            return hasSessionResources;
        }
        return peerConnectionFactory != null
                || audioDeviceModule != null
                || audioStreamProcessor != null
                || statsCollector != null
                || audioAlgorithms != null;
    }

    private boolean hasRemoteAudioTracks() {
        // A user kept only for a stored volume, with no tracks left, does not count as a resource.
        Iterator it = remoteAudioStates.values().iterator();
        while (it.hasNext()) {
            RemoteAudioState state = (RemoteAudioState) it.next();
            if (!state.remoteTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void cleanupEngineResources(boolean releaseFactory) {
        long timingStart = SystemClock.elapsedRealtime();
        // Runs under the engine lock from closeEngine or initializePeerConnectionFactory. The mic
        // target is set false first, so a running drain ends on off instead of reopening capture.
        setMicTarget(false);
        if (channelAudioManager != null) {
            // Route tasks already queued are invalidated before the version bump, so late route
            // callbacks from the old call are ignored.
            channelAudioManager.invalidatePendingRouteTasks();
        }
        // After this bump every VersionedPeerObserver and SDP callback bound to the old connection
        // drops its work, including those already queued.
        peerConnectionVersion.incrementAndGet();

        releaseQualityMonitor();
        Logger.tag(LOG_TAG).info("[CleanupTiming] qualityMonitor+audioRoute took %d ms", SystemClock.elapsedRealtime() - timingStart);

        // Stop capture before disposing the sender and source.
        long aTS = SystemClock.elapsedRealtime();
        try {
            // Passing a null callback means no counter is created, and this teardown sends no mic
            // result.
            if (isCapturing()) {
                applyMicCaptureChange(false, null);
            }
        } catch (Exception e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to disable microphone while cleaning up");
        } finally {
            // Cleared even if stopping capture threw, so the next connection adds a fresh
            // transceiver instead of reusing one from a closed connection.
            audioTransceiver = null;
            iceChecking.set(false);
        }
        Logger.tag(LOG_TAG).info("[CleanupTiming] micControlSetEnabled took %d ms", SystemClock.elapsedRealtime() - aTS);

        long sdTS = SystemClock.elapsedRealtime();
        stopSpeakerDetector();

        // A full release destroys the exporter with its module. A PeerConnection-only close just
        // stops recording, so createPeerConnection can start it again.
        if (audioStreamProcessor != null) {
            if (releaseFactory) {
                audioStreamProcessor.release();
                audioStreamProcessor = null;
            } else {
                audioStreamProcessor.stopRecording();
            }
        }
        Logger.tag(LOG_TAG).info("[CleanupTiming] speakerDetector+audioStreamProcessor took %d ms", SystemClock.elapsedRealtime() - sdTS);

        long disposeTimingStart = SystemClock.elapsedRealtime();
        disposeLocalTrack();
        disposeLocalSource();
        Logger.tag(LOG_TAG).info("[CleanupTiming] disposeLocalTrack+source took %d ms", SystemClock.elapsedRealtime() - disposeTimingStart);

        long tracksTimingStart = SystemClock.elapsedRealtime();
        // Tracks are cleared for every user. Entries where shouldKeepRemoteState returns true,
        // meaning no explicit volume or a "track:" key, are removed. Users with a set volume keep
        // their entry, so the volume applies when their tracks return.
        Iterator<Map.Entry<String, RemoteAudioState>> remoteStateIterator = remoteAudioStates.entrySet().iterator();
        while (remoteStateIterator.hasNext()) {
            Map.Entry<String, RemoteAudioState> entry = remoteStateIterator.next();
            entry.getValue().remoteTracks.clear();
            if (shouldKeepRemoteState(entry.getKey(), entry.getValue())) {
                remoteAudioStates.remove(entry.getKey(), entry.getValue());
            }
        }
        // Each monitor is stopped separately, so one failure does not leave the others running.
        // The map is then cleared.
        for (DataChannelLatencyMonitor monitor : dataChannels.values()) {
            try {
                monitor.stop();
            } catch (Exception e) {
                Logger.tag(LOG_TAG).warnException(e, "Failed to stop data channel");
            }
        }
        dataChannels.clear();
        Logger.tag(LOG_TAG).info("[CleanupTiming] remoteTracks+dataChannels took %d ms", SystemClock.elapsedRealtime() - tracksTimingStart);

        // close and then dispose. The field is nulled in finally, so a failure still leaves the
        // engine with no connection.
        if (peerConnection != null) {
            try {
                long tPC = SystemClock.elapsedRealtime();
                peerConnection.close();
                Logger.tag(LOG_TAG).info("[CleanupTiming] peerConnection.close took %d ms", SystemClock.elapsedRealtime() - tPC);
                long tPD = SystemClock.elapsedRealtime();
                peerConnection.dispose();
                Logger.tag(LOG_TAG).info("[CleanupTiming] peerConnection.dispose took %d ms", SystemClock.elapsedRealtime() - tPD);
            } catch (Exception e) {
                Logger.tag(LOG_TAG).warnException(e, "Failed to dispose peerConnection");
            } finally {
                peerConnection = null;
            }
        }
        // The stats collector was bound to the disposed connection. The next createPeerConnection
        // builds a new one.
        statsCollector = null;

        if (releaseFactory) {
            long tADM = SystemClock.elapsedRealtime();
            // The device module is released before the factory is disposed.
            if (audioDeviceModule != null) {
                try {
                    audioDeviceModule.release();
                } catch (Exception e) {
                    Logger.tag(LOG_TAG).warnException(e, "Failed to release audioDeviceModule");
                }
                audioDeviceModule = null;
            }
            Logger.tag(LOG_TAG).info("[CleanupTiming] audioDeviceModule.release took %d ms", SystemClock.elapsedRealtime() - tADM);
            long tPCF = SystemClock.elapsedRealtime();
            if (peerConnectionFactory != null) {
                try {
                    peerConnectionFactory.dispose();
                } catch (Exception e) {
                    Logger.tag(LOG_TAG).warnException(e, "Failed to dispose peerConnectionFactory");
                }
                peerConnectionFactory = null;
            }
            Logger.tag(LOG_TAG).info("[CleanupTiming] peerConnectionFactory.dispose took %d ms", SystemClock.elapsedRealtime() - tPCF);
            audioAlgorithms = null;
        } else if (pcmDumpController.isPcmDumpEnabled() && peerConnectionFactory != null) {
            try {
                peerConnectionFactory.stopAecDump();
            } catch (Exception e) {
                Logger.tag(LOG_TAG).warnException(e, "Failed to stop AEC dump");
            }
        }

        Logger.tag(LOG_TAG).info("[CleanupTiming] cleanupEngineResources total took %d ms (releaseFactory=%b)",
                SystemClock.elapsedRealtime() - timingStart, releaseFactory);
    }

    private void releaseQualityMonitor() {
        if (qualityMonitor != null) {
            qualityMonitor.stop();
            qualityMonitor = null;
        }
    }

    private void stopAudioManager() {
        if (channelAudioManager != null) {
            channelAudioManager.invalidatePendingRouteTasks();
        }
    }

    public void createPeerConnection() {
        synchronized (this) {
            // Reset here, so timing logs from a new connection say DEFAULT until an ICE restart is
            // requested.
            setOfferPurpose(OfferPurpose.DEFAULT);
            // Runs before ensureFactory, so a headset change since the last call rebuilds with the
            // correct AEC.
            recreateFactoryIfAecChanged();
            ensureFactory();
            if (peerConnectionFactory == null) {
                Logger.tag(LOG_TAG).error("PeerConnectionFactory is null, cannot create PeerConnection");
                return;
            }

            // The exporter records only when the metrics sink has reporting on. Otherwise it stays
            // idle for this connection.
            if (audioStreamProcessor != null) {
                if (eventReportConfig != null && eventReportConfig.isReportEnabled()) {
                    Logger.tag(LOG_TAG).debug("Audio reporting is enabled. Initializing AudioStreamProcessor.");
                    audioStreamProcessor.startRecording();
                } else {
                    Logger.tag(LOG_TAG).debug("Audio reporting is disabled.");
                }
            } else {
                Logger.tag(LOG_TAG).warn("AudioStreamProcessor is null, cannot initialize.");
            }

            // No ICE servers are configured; connectivity comes only from candidates that
            // addIceCandidate receives from signaling.
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>());
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            // Config values map to bundle policies in resolveBundlePolicy.
            rtcConfig.bundlePolicy = resolveBundlePolicy(netConfigs);
            // Config value 0 gathers once. Any other value gathers continually.
            rtcConfig.continualGatheringPolicy = netConfigs.getAudioIceContinualGatheringPolicy() == 0
                    ? PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                    : PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            rtcConfig.audioJitterBufferFastAccelerate = netConfigs.isAudioJitterBufferFastAccelerate();
            rtcConfig.enableDscp = true;
            rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
            rtcConfig.audioJitterBufferMaxPackets = netConfigs.getAudioJitterBufferMaxPackets();
            rtcConfig.audioJitterBufferMinDelayMs = netConfigs.getAudioJitterBufferMinDelayMs();
            rtcConfig.audioJitterBufferMaxDelayMs = netConfigs.getAudioJitterBufferMaxDelayMs();
            rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
            // Value 1 picks LOW_COST networks. Any other value allows all networks.
            rtcConfig.candidateNetworkPolicy = netConfigs.getAudioIceCandidateNetworkPolicy() == 1
                    ? PeerConnection.CandidateNetworkPolicy.LOW_COST
                    : PeerConnection.CandidateNetworkPolicy.ALL;
            applyIceConfig(rtcConfig, netConfigs);
            // A static NetEq setting, so it affects all connections created afterwards.
            NetEqConfig.setPostponeDecodingLevel(netConfigs.getAudioJitterBufferPostponeDecodeLevel());
            // Both flags are cleared only now that a new connection is about to exist. Earlier
            // teardown signals therefore still block signaling until this point.
            leaving = false;
            peerClosing = false;
            // The observer is bound to this version, so its callbacks stop once the next cleanup
            // or create bumps the counter.
            int pcVersion = peerConnectionVersion.incrementAndGet();
            PeerConnection createdPeerConnection = null;
            try {
                // A crash in native creation is logged and treated as a null connection, which
                // reports onLocalSdpCreateFailure.
                createdPeerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, new VersionedPeerObserver(pcVersion));
            } catch (RuntimeException e) {
                Logger.tag(LOG_TAG).errorException(e, "PeerConnection create crashed");
            }
            peerConnection = createdPeerConnection;

            if (peerConnection == null) {
                Logger.tag(LOG_TAG).error("Failed to create PeerConnection");
                if (listener != null) {
                    listener.onLocalSdpCreateFailure("PeerConnection create failed");
                }
                return;
            }
            Logger.tag(LOG_TAG).debug("PeerConnection created: %s", peerConnection);
            Logger.tag(LOG_TAG).info("%s stage=%s event=peer_connection_created ts_ms=%d", "[JoinTiming]", offerPurpose, elapsedRealtimeMs());
            RtpTransceiver transceiver = null;
            try {
                // The uplink starts with no track. addLocalAudioTrack attaches one when the mic is
                // turned on.
                transceiver = peerConnection.addTransceiver(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)
                );
            } catch (RuntimeException e) {
                Logger.tag(LOG_TAG).warnException(e, "Failed to add initial audio transceiver");
            }
            audioTransceiver = transceiver;
            // If the add failed, audioTransceiver is null and restrictToOpus does nothing.
            // addLocalAudioTrack then adds a transceiver later.
            restrictToOpus(audioTransceiver, true);
            // Receive transceivers are added before the offer, so the initial SDP already has room
            // for several remote speakers.
            addDownlinkTracks(peerConnection);
            // The collector receives the member-count threshold from configs, or 0 when configs
            // are missing. It and the quality monitor are rebuilt for each connection.
            int skipMemberThreshold = netConfigs != null ? netConfigs.getStatsSkipMemberThreshold() : 0;
            statsCollector = new StatsCollector(peerConnection, skipMemberThreshold);
            qualityMonitor = new WebRtcQualityMonitor(statsCollector, this, channelAudioManager);
            configureSpeakerDetector();
        }
    }

    private void applyNetConfigs(VodkaNetConfigs configs) {
        // A null config keeps the previous netConfigs, but null is still passed to
        // onChannelJoined.
        if (configs != null) {
            this.netConfigs = configs;
        }
        // Every join starts with the mic target off. A later setMicEnabled(true) turns it on.
        setMicTarget(false);
        if (this.channelAudioManager != null) {
            try {
                this.channelAudioManager.onChannelJoined(configs);
            } catch (RuntimeException e) {
                Logger.tag(LOG_TAG).warnException(e, "Failed to update channel audio mode state");
            }
        }
        // Reapplies the stored speaker mute, since the device module may have been rebuilt since
        // it was last set.
        applySpeakerMute(this.speakerMuted);
    }

    public VodkaNetConfigs getNetConfigs() {
        return netConfigs;
    }

    public void updateNetConfigs(VodkaNetConfigs configs) {
        // Only the stored global gain is reset. Existing remote tracks keep their current volume
        // until the next volume call or track add reapplies it.
        this.remoteAudioVolume = 1.0f;
        applyNetConfigs(configs);
    }

    public void updateNetConfigsAndMic(VodkaNetConfigs configs, boolean enableMic, MicControlCallback cb) {
        applyNetConfigs(configs);
        // The mic is only requested after configs are in place, so the drain sees the new audio
        // settings. It still fails with INVALID_STATE unless ICE is connected.
        if (enableMic) {
            setMicEnabled(true, cb);
        }
    }

    private void applySpeakerMute(boolean mute) {
        if (audioDeviceModule != null) {
            try {
                audioDeviceModule.setSpeakerMute(mute);
            } catch (RuntimeException e) {
                Logger.tag(LOG_TAG).warnException(e, "Failed to set speaker mute");
            }
        }
    }

    private void applyIceConfig(PeerConnection.RTCConfiguration rtcConfig, VodkaNetConfigs configs) {
        int receivingTimeoutMs = configs.getAudioIceConnectionReceivingTimeoutMs();
        // Non-positive values leave WebRTC's default receiving timeout.
        if (receivingTimeoutMs > 0) {
            rtcConfig.iceConnectionReceivingTimeout = receivingTimeoutMs;
        }
        Integer unwritableTimeoutMs = configs.getAudioIceUnwritableTimeoutMs();
        // Each nullable ICE setting is applied only when present. Null leaves the RTCConfiguration
        // default.
        if (unwritableTimeoutMs != null) {
            rtcConfig.iceUnwritableTimeMs = unwritableTimeoutMs;
        }
        Integer unwritableMinChecks = configs.getAudioIceUnwritableMinChecks();
        if (unwritableMinChecks != null) {
            rtcConfig.iceUnwritableMinChecks = unwritableMinChecks;
        }
        Integer checkMinIntervalMs = configs.getAudioIceCheckMinIntervalMs();
        if (checkMinIntervalMs != null) {
            rtcConfig.iceCheckMinInterval = checkMinIntervalMs;
        }
        Integer stunKeepaliveIntervalMs = configs.getAudioIceStunCandidateKeepaliveIntervalMs();
        if (stunKeepaliveIntervalMs != null) {
            rtcConfig.stunCandidateKeepaliveIntervalMs = stunKeepaliveIntervalMs;
        }
        Integer stableWritablePingIntervalMs = configs.getAudioIceStableWritableConnectionPingIntervalMs();
        if (stableWritablePingIntervalMs != null) {
            rtcConfig.stableWritableConnectionPingIntervalMs = stableWritablePingIntervalMs;
        }
        Logger.tag(LOG_TAG).debug(
                "ICE connectivity config: receivingTimeoutMs=%d, unwritableTimeoutMs=%s, "
                        + "unwritableMinChecks=%s, checkMinIntervalMs=%s, stunKeepaliveIntervalMs=%s, "
                        + "stableWritablePingIntervalMs=%s, candidateNetworkPolicy=%s(%d), continualGatheringPolicy=%s(%d)",
                receivingTimeoutMs,
                unwritableTimeoutMs,
                unwritableMinChecks,
                checkMinIntervalMs,
                stunKeepaliveIntervalMs,
                stableWritablePingIntervalMs,
                configs.getAudioIceCandidateNetworkPolicyName(),
                configs.getAudioIceCandidateNetworkPolicy(),
                configs.getAudioIceContinualGatheringPolicyName(),
                configs.getAudioIceContinualGatheringPolicy()
        );
    }

    private void restrictToOpus(RtpTransceiver transceiver, boolean sender) {
        // Needs the factory to read codec capabilities. Without it the default codec list is kept.
        if (transceiver == null || peerConnectionFactory == null) {
            return;
        }
        try {
            RtpCapabilities capabilities = sender
                    ? peerConnectionFactory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)
                    : peerConnectionFactory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            List<RtpCapabilities.CodecCapability> codecs = capabilities == null
                    ? null
                    : capabilities.codecs;
            if (codecs == null) {
                Logger.tag(LOG_TAG).warn("Audio codec capabilities unavailable; keep default codec list");
                return;
            }
            RtpCapabilities.CodecCapability opusCodec = findOpusCodec(codecs);
            if (opusCodec == null) {
                Logger.tag(LOG_TAG).warn("Opus capability unavailable; keep default codec list");
                return;
            }
            // Preferences are narrowed to the first Opus entry, so only Opus is negotiated on this
            // transceiver.
            RtcError error = transceiver.setCodecPreferences(Collections.singletonList(opusCodec));
            // A null RtcError is also treated as failure, and only a warning is logged. The
            // transceiver keeps its default list.
            if (error == null || error.isError()) {
                Logger.tag(LOG_TAG).warnException(error == null ? null : error.error(),
                        "Failed to restrict audio codec preferences to Opus");
            }
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to restrict audio codec preferences to Opus");
        }
    }

    static RtpCapabilities.CodecCapability findOpusCodec(List codecs) {
        // Returns the first capability named "opus", ignoring case, or null when there is none or
        // the list is null.
        if (codecs == null) {
            return null;
        }
        for (Object value : codecs) {
            RtpCapabilities.CodecCapability codec = (RtpCapabilities.CodecCapability) value;
            if (codec != null && "opus".equalsIgnoreCase(codec.name)) {
                return codec;
            }
        }
        return null;
    }

    private void addDownlinkTracks(PeerConnection pc) {
        if (pc == null || netConfigs == null) {
            return;
        }
        // For example, a count of 3 adds three RECV_ONLY transceivers. Zero or less adds none.
        int downlinkTrackCount = netConfigs.getAudioInitialRemoteSpeakingCount();
        for (int i = 0; i < downlinkTrackCount; i++) {
            // A close requested while the loop runs stops the loop before the next add.
            if (peerClosing || leaving || peerConnection != pc) {
                Logger.tag(LOG_TAG).warn("Abort downlink track setup at %d/%d: connection no longer current", i + 1, downlinkTrackCount);
                return;
            }
            RtpTransceiver transceiver = null;
            try {
                transceiver = pc.addTransceiver(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
                );
            } catch (RuntimeException e) {
                Logger.tag(LOG_TAG).warnException(e, "Failed to add downlink audio track %d/%d", i + 1, downlinkTrackCount);
                // The first failure stops adding more. Transceivers added before it stay in place.
                break;
            }
            if (transceiver == null) {
                Logger.tag(LOG_TAG).warn("Failed to create downlink audio track %d/%d", i + 1, downlinkTrackCount);
                break;
            }
            restrictToOpus(transceiver, false);
        }
        Logger.tag(LOG_TAG).debug("Configured %d downlink audio track(s)", downlinkTrackCount);
    }

    private PeerConnection.BundlePolicy resolveBundlePolicy(VodkaNetConfigs configs) {
        // Missing configs default to 1. Values 0 and 2 map to BALANCED and MAXCOMPAT, and every
        // other value maps to MAXBUNDLE.
        int policy = configs != null ? configs.getAudioIceBundlePolicy() : 1;
        if (policy == 0) {
            return PeerConnection.BundlePolicy.BALANCED;
        }
        if (policy == 2) {
            return PeerConnection.BundlePolicy.MAXCOMPAT;
        }
        return PeerConnection.BundlePolicy.MAXBUNDLE;
    }

    public void createDataChannel() {
        if (peerConnection == null) {
            Logger.tag(LOG_TAG).error("PeerConnection is null, cannot create offer");
            return;
        }
        DataChannel.Init init = new DataChannel.Init();
        // Unordered with zero retransmits: lost messages are not resent, which suits the latency
        // pings DataChannelLatencyMonitor sends.
        init.ordered = false;
        init.maxRetransmits = 0;
        DataChannel dataChannel;
        try {
            dataChannel = peerConnection.createDataChannel(DATA_CHANNEL_NAME, init);
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).errorException(e, "Failed to create data channel");
            return;
        }
        if (dataChannel == null) {
            Logger.tag(LOG_TAG).error("Failed to create data channel");
            return;
        }
        // The monitor is started before it is stored, and is registered under one fixed name.
        DataChannelLatencyMonitor monitor = new DataChannelLatencyMonitor(dataChannel, this, eventReportConfig,
                netConfigs.getAudioDataChannelPingIntervalMs());
        monitor.start();
        // A second call stores its monitor under the same key, replacing the earlier entry in the
        // map.
        dataChannels.put(DATA_CHANNEL_NAME, monitor);
    }

    public void createInitialOffer() {
        createOffer(OfferPurpose.DEFAULT);
    }

    public void restartIce() {
        createOffer(OfferPurpose.ICE_RESTART);
    }

    private void createOffer(OfferPurpose purpose) {
        // Set before the null check, so timing tags follow the requested purpose even if no
        // connection exists.
        setOfferPurpose(purpose);
        PeerConnection pc = peerConnection;
        // Connection and version are captured together. Every later callback checks both before
        // acting.
        final int expectedVersion = peerConnectionVersion.get();
        if (pc == null) {
            Logger.tag(LOG_TAG).error("PeerConnection is null, cannot create offer");
            return;
        }
        Logger.tag(LOG_TAG).debug("Creating offer, purpose: %s", purpose);

        try {
            // Playout on and recording off before the offer. The mic path turns recording on
            // separately.
            pc.setAudioPlayout(true);
            pc.setAudioRecording(false);
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to set audio playout/recording before offer");
        }

        MediaConstraints mediaConstraints = new MediaConstraints();
        // The IceRestart constraint is set for both purposes. Purpose only decides which listener
        // callback follows a successful setLocalDescription.
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        try {
            pc.createOffer(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    // Results for a connection that was replaced or torn down are dropped without
                    // telling the listener.
                    if (!isCurrentConnection(pc, expectedVersion, "createOffer.onCreateSuccess")) {
                        return;
                    }
                    Logger.tag(LOG_TAG).info("%s stage=%s event=offer_created ts_ms=%d",
                            "[JoinTiming]", offerPurpose, elapsedRealtimeMs());
                    setLocalSdp(sessionDescription, pc, expectedVersion, purpose);
                }

                @Override
                public void onCreateFailure(String s) {
                    if (!isCurrentConnection(pc, expectedVersion, "createOffer.onCreateFailure")) {
                        return;
                    }
                    Logger.tag(LOG_TAG).error("Create offer failed: %s", StringUtils.mask(s));
                    if (listener != null) {
                        listener.onLocalSdpCreateFailure(s);
                    }
                }

                @Override
                public void onSetSuccess() {
                }

                @Override
                public void onSetFailure(String s) {
                }
            }, mediaConstraints);
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).errorException(e, "createOffer crashed");
            if (listener != null) {
                listener.onLocalSdpCreateFailure(e.getMessage());
            }
        }
    }

    private void setOfferPurpose(OfferPurpose purpose) {
        offerPurpose = purpose;
    }

    private void setLocalSdp(SessionDescription sessionDescription, PeerConnection pc, int expectedVersion, OfferPurpose purpose) {
        if (pc == null) {
            Logger.tag(LOG_TAG).error("PeerConnection is null, cannot set local SDP");
            if (listener != null) {
                listener.onLocalSdpSetFailure("PeerConnection is null");
            }
            return;
        }
        // Checked again, since a teardown may have happened between offer creation and this call.
        if (!isCurrentConnection(pc, expectedVersion, "setLocalSdp")) {
            return;
        }
        // The SDP is rewritten before being set locally. The listener receives this rewritten SDP,
        // so the local description and the signaled one stay identical.
        SessionDescription modifiedSdp = applyFmtpConfig(sessionDescription);
        if (modifiedSdp == null || modifiedSdp.description == null || modifiedSdp.description.isEmpty()) {
            Logger.tag(LOG_TAG).error("Local SDP is empty, cannot set local description");
            if (listener != null) {
                listener.onLocalSdpSetFailure("Local SDP is empty");
            }
            return;
        }
        
        if (isDebugLogEnabled()) {
            Logger.tag(LOG_TAG).debug("setLocalSdp after modifyFMTP = : %s", StringUtils.mask(modifiedSdp.description));
        }

        try {
            pc.setLocalDescription(new SdpObserverAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentConnection(pc, expectedVersion, "setLocalSdp.onSetSuccess")) {
                        return;
                    }
                    Logger.tag(LOG_TAG).debug("Local description set successfully");
                    Logger.tag(LOG_TAG).info("%s stage=%s event=local_sdp_set ts_ms=%d",
                            "[JoinTiming]", purpose, elapsedRealtimeMs());
                    if (listener != null) {
                        // ICE-restart offers go to their own listener method, so the signaling
                        // layer can send them differently from the first offer.
                        if (purpose == OfferPurpose.ICE_RESTART) {
                            listener.onIceRestartSdpSetSuccess(modifiedSdp);
                        } else {
                            listener.onLocalSdpSetSuccess(modifiedSdp);
                        }
                    }
                }

                @Override
                public void onSetFailure(String s) {
                    if (!isCurrentConnection(pc, expectedVersion, "setLocalSdp.onSetFailure")) {
                        return;
                    }
                    Logger.tag(LOG_TAG).error("Set local description failed: %s", StringUtils.mask(s));
                    if (listener != null) {
                        listener.onLocalSdpSetFailure(s);
                    }
                }
            }, modifiedSdp);
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).errorException(e, "setLocalDescription crashed");
            if (listener != null) {
                listener.onLocalSdpSetFailure(e.getMessage());
            }
        }
    }

    private SessionDescription applyFmtpConfig(SessionDescription description) {
        // Null or empty descriptions come back unchanged. setLocalSdp then rejects them as empty.
        if (description == null || description.description == null || description.description.isEmpty()) {
            return description;
        }
        Map<String, String> opusParams = SdpMunger.buildOpusParams(netConfigs);
        String sdp;
        try {
            // Opus fmtp parameters are rewritten for the configured payload type, then header
            // extensions disabled in configs are removed. If either step throws, the original SDP
            // is kept.
            sdp = SdpMunger.modifyFmtp(description.description, netConfigs.getAudioPayloadType(), opusParams);
            sdp = SdpMunger.removeDisabledExtensions(sdp, netConfigs);
            // The extmap dump is only built at Debug level.
            if (isDebugLogEnabled()) {
                Logger.tag(LOG_TAG).debug("[SdpExtmap Local %s] %s",
                        description.type,
                        SdpMunger.describeAudioExtmaps(sdp));
            }
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to apply FMTP config, keep original SDP");
            return description;
        }
        // A new SessionDescription is returned with the original type.
        return new SessionDescription(description.type, sdp);
    }

    private boolean isCurrentConnection(PeerConnection pc, int expectedVersion, String source) {
        // Both identity and version must match. The version alone would not catch a callback that
        // races with a connection swap.
        int activeVersion = peerConnectionVersion.get();
        if (pc == peerConnection && expectedVersion == activeVersion) {
            return true;
        }
        Logger.tag(LOG_TAG).debug(
                "Ignore %s from stale PeerConnection version=%d, activeVersion=%d",
                source,
                expectedVersion,
                activeVersion
        );
        return false;
    }

    public void handleRemoteAnswer(String description, SignalingCallback callback) {
        // Dropped during teardown so a late answer cannot start native work on a connection being
        // closed. The callback still gets a failure.
        if (leaving) {
            Logger.tag(LOG_TAG).warn("Channel is leaving, drop remote answer to avoid teardown deadlock");
            if (callback != null) {
                callback.onFailure("Channel is leaving");
            }
            return;
        }
        PeerConnection pc = peerConnection;
        // The version is read together with the connection, so callbacks can tell whether a close
        // happened while the native call ran.
        final int expectedVersion = peerConnectionVersion.get();
        if (pc == null) {
            Logger.tag(LOG_TAG).error("PeerConnection is null, cannot handle remote answer");
            if (callback != null) {
                callback.onFailure("PeerConnection is null");
            }
            return;
        }
        if (description == null || description.isEmpty()) {
            Logger.tag(LOG_TAG).error("Remote answer SDP is empty");
            if (callback != null) {
                callback.onFailure("Remote answer SDP is empty");
            }
            return;
        }

        if (isDebugLogEnabled()) {
            Logger.tag(LOG_TAG).debug("[SdpExtmap Remote ANSWER] %s", SdpMunger.describeAudioExtmaps(description));
        }
        try {
            // The callback reports success with an empty string. Stale results are dropped without
            // calling back.
            pc.setRemoteDescription(new SdpObserverAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentConnection(pc, expectedVersion, "handleRemoteAnswer.onSetSuccess")) {
                        return;
                    }
                    Logger.tag(LOG_TAG).debug("Remote answer set successfully");
                    Logger.tag(LOG_TAG).info("%s stage=%s event=remote_answer_applied ts_ms=%d",
                            "[JoinTiming]", offerPurpose, elapsedRealtimeMs());
                    if (callback != null) {
                        callback.onSuccess("");
                    }
                }

                @Override
                public void onSetFailure(String s) {
                    if (!isCurrentConnection(pc, expectedVersion, "handleRemoteAnswer.onSetFailure")) {
                        return;
                    }
                    Logger.tag(LOG_TAG).error("Set remote answer failed: %s", StringUtils.mask(s));
                    if (callback != null) {
                        callback.onFailure(s);
                    }
                }
            }, new SessionDescription(SessionDescription.Type.ANSWER, description));
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).errorException(e, "setRemoteDescription(answer) crashed");
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    public void handleServerOffer(String description, SignalingCallback callback) {
        if (leaving) {
            Logger.tag(LOG_TAG).warn("Channel is leaving, drop server offer to avoid teardown deadlock");
            if (callback != null) {
                callback.onFailure("Channel is leaving");
            }
            return;
        }
        PeerConnection pc = peerConnection;
        final int expectedVersion = peerConnectionVersion.get();
        if (pc == null) {
            Logger.tag(LOG_TAG).error("PeerConnection is null, cannot handle server offer");
            if (callback != null) {
                callback.onFailure("PeerConnection is null");
            }
            return;
        }
        if (description == null || description.isEmpty()) {
            Logger.tag(LOG_TAG).error("Server offer SDP is empty");
            if (callback != null) {
                callback.onFailure("Server offer SDP is empty");
            }
            return;
        }

        if (isDebugLogEnabled()) {
            Logger.tag(LOG_TAG).debug("[SdpExtmap Remote OFFER] %s", SdpMunger.describeAudioExtmaps(description));
        }
        try {
            // Server-initiated offers are handled by setting the remote description and then
            // creating an answer on the same connection and version.
            pc.setRemoteDescription(new SdpObserverAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentConnection(pc, expectedVersion, "handleServerOffer.onSetSuccess")) {
                        return;
                    }
                    Logger.tag(LOG_TAG).debug("Remote offer set successfully");
                    // The answer step is chained from here, so it only starts after the remote
                    // offer is applied.
                    createServerAnswer(pc, expectedVersion, callback);
                }

                @Override
                public void onSetFailure(String s) {
                    if (!isCurrentConnection(pc, expectedVersion, "handleServerOffer.onSetFailure")) {
                        return;
                    }
                    String errorMsg = String.format("Set remote offer failed: %s", s);
                    Logger.tag(LOG_TAG).error("Set remote offer failed: %s", StringUtils.mask(s));
                    if (callback != null) {
                        callback.onFailure(errorMsg);
                    }
                }
            }, new SessionDescription(SessionDescription.Type.OFFER, description));
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).errorException(e, "setRemoteDescription(offer) crashed");
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    private void createServerAnswer(PeerConnection pc, int expectedVersion, SignalingCallback callback) {
        if (pc == null) {
            Logger.tag(LOG_TAG).error("PeerConnection is null, cannot create server answer");
            if (callback != null) {
                callback.onFailure("PeerConnection is null");
            }
            return;
        }
        if (!isCurrentConnection(pc, expectedVersion, "createServerAnswer")) {
            return;
        }
        MediaConstraints mediaConstraints = new MediaConstraints();
        try {
            // Version and callback go to CreateAnswerObserver, which can check the connection is
            // current through isCurrentConnectionFor.
            pc.createAnswer(new CreateAnswerObserver(this, pc, expectedVersion, callback), mediaConstraints);
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).errorException(e, "createAnswer crashed");
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    public void setEventReportConfig(CallMetricsSink sink) {
        this.eventReportConfig = sink;
    }

    public void addIceCandidate(IceCandidate candidate) {
        // Candidates that arrive during teardown are dropped so native calls do not race with
        // close.
        if (leaving) {
            Logger.tag(LOG_TAG).warn("Channel is leaving, drop ICE candidate to avoid teardown deadlock");
            return;
        }
        if (candidate == null || candidate.sdp == null || candidate.sdp.isEmpty()) {
            Logger.tag(LOG_TAG).warn("Invalid ICE candidate, skip add");
            return;
        }
        if (peerConnection == null) {
            Logger.tag(LOG_TAG).error("PeerConnection is null, cannot add ICE candidate");
            return;
        }

        try {
            peerConnection.addIceCandidate(candidate);
        } catch (RuntimeException e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to add ICE candidate");
            return;
        }

        Pattern pattern = Pattern.compile("candidate:\\d+ \\d+ \\w+ \\d+ (\\d+\\.\\d+\\.\\d+\\.\\d+) (\\d+) typ (\\w+)");
        Matcher matcher = pattern.matcher(candidate.sdp);

        if (matcher.find()) {
            String ip = matcher.group(1);
            String portStr = matcher.group(2);
            String type = matcher.group(3);
            Logger.tag(LOG_TAG).debug("Parsed ICE Candidate - IP: %s, Port: %s, Type: %s", StringUtils.mask(ip), portStr, type);

            int port = 0;
            if (portStr != null) {
                try {
                    // The regex allows only digits, so parsing fails only when the number
                    // overflows int. In that case the port stays 0.
                    port = Integer.parseInt(portStr);
                } catch (NumberFormatException e) {
                    Logger.tag(LOG_TAG).errorException(e, "Failed to parse port number: %s", portStr);
                }
            }

            // The last matching remote candidate wins. getRemoteAddress and getRemotePort read it
            // for reports.
            if (qualityMonitor != null) {
                qualityMonitor.setRemoteCandidate(ip, port);
            }
        }
    }

    public void updateMemberCount(int memberCount) {
        if (statsCollector != null) {
            statsCollector.setMemberCount(memberCount);
        }
    }

    public void requestStatsReport() {
        if (statsCollector == null) {
            return;
        }
        // Stats arrive asynchronously and are only logged.
        statsCollector.getStats(report -> {
            logRtcStats(report);
        });
    }

    private static void logRtcStats(RTCStatsReport report) {
        if (report == null) {
            return;
        }
        Logger.tag(LOG_TAG).verbose("RTCStatsReport: %s", StringUtils.mask(report.toString()));

        for (RTCStats stats : report.getStatsMap().values()) {
            // Only candidate pairs in the "succeeded" state are logged with their RTT and request
            // counts.
            if ("candidate-pair".equals(stats.getType())) {
                Map<String, Object> values = stats.getMembers();
                if ("succeeded".equals(values.get("state"))) {
                    Object currentRtt = values.get("currentRoundTripTime");
                    Object totalRtt = values.get("totalRoundTripTime");
                    Object requestsSent = values.get("requestsSent");
                    Object responsesReceived = values.get("responsesReceived");
                    Logger.tag(LOG_TAG).debug(
                            "Connected ICE Candidate Pair Stats - Current RTT: %s, Total RTT: %s, " +
                                    "Requests Sent: %s, Responses Received: %s",
                            currentRtt, totalRtt, requestsSent, responsesReceived
                    );
                }
            }
            if ("remote-candidate".equals(stats.getType())) {
                Map<String, Object> values = stats.getMembers();
                Object ip = values.get("ip");
                Object port = values.get("port");
                Object protocol = values.get("protocol");
                Object candidateType = values.get("candidateType");
                Logger.tag(LOG_TAG).debug(
                        "Remote ICE Candidate - IP: %s, Port: %s, Protocol: %s, Type: %s",
                        StringUtils.mask(String.valueOf(ip)), port, protocol, candidateType
                );
            }
        }
    }

    public VodkaEventReporter getEventReporter() {
        return eventReporter;
    }

    public boolean isQualityReporterActive() {
        return eventReporter != null && eventReporter.isEnabled();
    }

    public boolean reportFailedConnection() {
        VodkaEventReporter reporter = eventReporter;
        if (reporter == null || !reporter.isEnabled()) {
            return false;
        }
        // Elapsed time is 0 if no call start was recorded. Otherwise it counts from the first
        // markCallStart or speaking event.
        long currentCallTimeMs = callStartTimeMs > 0 ? System.currentTimeMillis() - callStartTimeMs : 0;
        reporter.reportVoiceConnect(
                getChannelId(),
                getRemoteAddress(),
                getRemotePort(),
                speakingCount,
                currentCallTimeMs,
                speaking,
                VodkaConnectState.FAILED
        );
        return true;
    }

    public void recordSpeakingEvent() {
        // Starts the clock without resetting speakingCount, unlike markCallStart, so this event is
        // counted.
        if (callStartTimeMs <= 0) {
            callStartTimeMs = System.currentTimeMillis();
        }
        speaking = true;
        speakingCount++;
    }

    public String getRemoteAddress() {
        return qualityMonitor == null ? "" : qualityMonitor.getRemoteAddress();
    }

    public int getRemotePort() {
        return qualityMonitor == null ? 0 : qualityMonitor.getRemotePort();
    }

    private static boolean isInvalidVolume(float volume) {
        // Accepted range is 0.0 to 10.0 inclusive. NaN and infinities are rejected.
        return Float.isNaN(volume) || Float.isInfinite(volume) || volume < 0.0f || volume > 10.0f;
    }

    public void setRemoteAudioVolume(float volume) {
        if (isInvalidVolume(volume)) {
            Logger.tag(LOG_TAG).warn("Invalid remote audio volume: %s", volume);
            return;
        }
        Logger.tag(LOG_TAG).debug("Setting remote audio volume to: %f", volume);
        this.remoteAudioVolume = volume;
        // The global gain is reapplied to every known track, multiplied by each user's own volume.
        // For example, global 0.5 and user 2.0 give 1.0.
        for (RemoteAudioState state : remoteAudioStates.values()) {
            for (AudioTrack audioTrack : state.remoteTracks) {
                applyTrackVolume(audioTrack, effectiveVolume(state), "remote audio volume");
            }
        }
    }

    public void setUserVolume(String uid, float volume) {
        if (isEmptyString(uid)) {
            Logger.tag(LOG_TAG).warn("Cannot set user volume because userId is empty");
            return;
        }
        if (isInvalidVolume(volume)) {
            Logger.tag(LOG_TAG).warn("Invalid user volume for %s: %s", uid, volume);
            return;
        }
        // A state is created even before the user has tracks. addRemoteAudioTrack then applies the
        // stored volume when a stream arrives.
        RemoteAudioState state = getOrCreateRemoteState(uid);
        state.volume = volume;
        state.volumeSet = true;
        // volumeSet keeps this entry through teardown in cleanupEngineResources, so the volume
        // survives a reconnect.
        if (state.remoteTracks.isEmpty()) {
            Logger.tag(LOG_TAG).debug("No remote audio track found for userId: %s", uid);
            return;
        }
        for (AudioTrack audioTrack : state.remoteTracks) {
            applyTrackVolume(audioTrack, effectiveVolume(state), "user audio volume");
        }
    }

    private String resolveRemoteKey(String uid, AudioTrack audioTrack) {
        // Streams without an id are keyed by the track's identity hash, giving each such track its
        // own state.
        if (!isEmptyString(uid)) {
            return uid;
        }
        return "track:" + System.identityHashCode(audioTrack);
    }

    private RemoteAudioState getOrCreateRemoteState(String uid) {
        // putIfAbsent settles a race between two threads creating the same user's state. Both get
        // the same instance.
        RemoteAudioState state = (RemoteAudioState) remoteAudioStates.get(uid);
        if (state != null) {
            return state;
        }
        RemoteAudioState created = new RemoteAudioState();
        RemoteAudioState existing = (RemoteAudioState) remoteAudioStates.putIfAbsent(uid, created);
        return existing != null ? existing : created;
    }

    private boolean shouldKeepRemoteState(String key, RemoteAudioState state) {
        // True for entries with no explicit volume and for "track:" entries. Callers remove
        // exactly these entries once their tracks are gone.
        return !state.volumeSet || key.startsWith("track:");
    }

    private float effectiveVolume(RemoteAudioState state) {
        // Product of the global and per-user gains. Both default to 1.0.
        return remoteAudioVolume * state.volume;
    }

    private static void postListenerEvent(
            ReportCallback callback,
            ReportCallback.ReportState state,
            String message
    ) {
        // The callback runs on the main thread, however the upload reports progress.
        NetworkExecutor.runOnMainThread(() -> invokeListener(callback, state, message));
    }

    private static void invokeListener(
            ReportCallback callback,
            ReportCallback.ReportState state,
            String message
    ) {
        callback.onStateChanged(state, message);
    }

    public void setChannelIdProvider(ChannelIdProvider provider) {
        this.channelIdProvider = provider;
    }

    public void setLocalUserIdProvider(LocalUserIdProvider provider) {
        this.localUserIdProvider = provider;
    }

    private String getLocalUserId() {
        // A missing provider or a null value both become "", so isLocalUserId never matches.
        String value = this.localUserIdProvider != null ? this.localUserIdProvider.get() : "";
        return value != null ? value : "";
    }

    private static boolean isEmptyString(String value) {
        return value == null || value.isEmpty();
    }

    private boolean isLocalUserId(String uid) {
        String localUserId = getLocalUserId();
        // An empty local id never matches, so streams with an empty id are never treated as the
        // local user's.
        return !isEmptyString(localUserId) && localUserId.equals(uid);
    }

    private static void applyTrackVolume(AudioTrack track, float volume, String action) {
        // Disposed tracks are skipped so setting volume during teardown does not reach a released
        // native object.
        if (track == null || track.isDisposed()) {
            return;
        }
        try {
            track.setVolume(volume);
        } catch (Exception e) {
            Logger.tag(LOG_TAG).errorException(e, "Error setting %s", action);
        }
    }

    private String stripSidPrefix(String label) {
        if (isEmptyString(label)) {
            return label;
        }
        // For example, "server-sfu-sid-abc" and "mcu-sid-abc" both give "abc". Other labels are
        // returned unchanged.
        if (label.startsWith("server-sfu-sid-")) {
            return label.substring("server-sfu-sid-".length());
        }
        if (label.startsWith("mcu-sid-")) {
            return label.substring("mcu-sid-".length());
        }
        return label;
    }

    public void setEngineListener(PeerEventListener engineListener) {
        this.listener = engineListener;
    }

    public boolean isDumpFlushing() {
        return pcmDumpController.deletePcmDumpFiles();
    }

    public boolean isDumpRunning() {
        return pcmDumpController.hasPcmDumpFiles();
    }

    public void removeRemoteUser(String uid) {
        if (isEmptyString(uid)) {
            return;
        }
        // The user's whole entry, including a stored volume, is removed. Their tracks are only
        // forgotten, not disposed.
        RemoteAudioState removed = (RemoteAudioState) remoteAudioStates.remove(uid);
        if (removed != null) {
            removed.remoteTracks.clear();
        }
    }

    public boolean isSpeakerMuted() {
        return speakerMuted;
    }

    public void setSpeakerMuted(boolean muted) {
        // The flag is stored as well as applied, so applyNetConfigs can reapply it after the
        // device module is rebuilt.
        speakerMuted = muted;
        applySpeakerMute(muted);
    }

    public boolean isIceConnected() {
        return isIceStateConnected(getIceConnectionState());
    }

    public boolean isConnectedWithMic() {
        // True only when ICE is connected and the route controller reports the microphone enabled.
        return isIceConnected() && isHeadsetConnected();
    }

    private void removeRemoteAudioTrack(String uid, AudioTrack audioTrack) {
        if (audioTrack == null) {
            return;
        }
        // The key is resolved the same way as when the track was added, so id-less streams find
        // their "track:" entry.
        String key = resolveRemoteKey(uid, audioTrack);
        RemoteAudioState state = (RemoteAudioState) remoteAudioStates.get(key);
        if (state == null) {
            return;
        }
        state.remoteTracks.remove(audioTrack);
        // After the last track goes, the entry is removed unless it holds an explicit volume for a
        // named user.
        if (state.remoteTracks.isEmpty() && shouldKeepRemoteState(key, state)) {
            remoteAudioStates.remove(key, state);
        }
    }

    private void addRemoteAudioTrack(String uid, AudioTrack audioTrack) {
        if (audioTrack == null) {
            return;
        }
        RemoteAudioState state = getOrCreateRemoteState(resolveRemoteKey(uid, audioTrack));
        // addIfAbsent ignores a repeated add of the same track. The volume is applied at once, so
        // a pre-set user volume takes effect on arrival.
        state.remoteTracks.addIfAbsent(audioTrack);
        applyTrackVolume(audioTrack, effectiveVolume(state), "remote audio volume on add");
    }

    private void configureSpeakerDetector() {
        // Any earlier detector is stopped first, so one never keeps reading a replaced device
        // module.
        stopSpeakerDetector();
        if (audioDeviceModule == null) {
            Logger.tag(LOG_TAG).warn("configureSpeakerDetector skipped: audioDeviceModule is null");
            return;
        }
        // The VAD frame length and the SDK frame length are passed separately, so the detector can
        // work in frames other than the SDK's.
        int assumedSdkFrameMs = netConfigs.getAudioFrameSizeMs();
        int newFrameMs = netConfigs.getAudioVadFrameMs();
        try {
            speakerDetector = new SpeakerDetector(
                    audioDeviceModule,
                    netConfigs.getAudioOpusSampleRate(),
                    newFrameMs,
                    assumedSdkFrameMs,
                    new SpeakerDetector.SpeakingListener() {
                        @Override
                        public void onSignalingSpeakingStart() {
                            // The listener field is read when each event fires, so
                            // setEngineListener can change the target at any time.
                            if (listener != null) {
                                listener.onSignalingSpeakingStart();
                            }
                        }

                        @Override
                        public void onSignalingSpeakingStop() {
                            if (listener != null) {
                                listener.onSignalingSpeakingStop();
                            }
                        }

                        @Override
                        public void onSpeakingStart() {
                            if (listener != null) {
                                listener.onSpeakingStart();
                            }
                        }

                        @Override
                        public void onSpeakingStop() {
                            if (listener != null) {
                                listener.onSpeakingStop();
                            }
                        }
                    }
            );
            speakerDetector.applyConfigs(netConfigs);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to configure speaker detector");
            // applyConfigs may throw after construction. The half-built detector is stopped and
            // cleared so it does not keep running.
            if (speakerDetector != null) {
                speakerDetector.stop();
            }
            speakerDetector = null;
        }
    }

    private void stopSpeakerDetector() {
        // The field is cleared even when the detector had already stopped.
        if (speakerDetector != null && !speakerDetector.isStopped()) {
            speakerDetector.stop();
        }
        speakerDetector = null;
    }

    private void stopSpeakerDetection() {
        if (speakerDetector != null) {
            // Only the timer is reset. The detector keeps running, unlike stopSpeakerDetector.
            speakerDetector.resetTimer();
        }
    }

    public boolean isSpeakerDetectorActive() {
        return speakerDetector != null && speakerDetector.isSpeaking();
    }

    private void setMicTarget(boolean enabled) {
        synchronized (micLock) {
            micDesired = enabled;
        }
    }

    public synchronized void refreshAudioProcessing() {
        // Does nothing before a factory and pipeline exist. The first build already picks the AEC
        // for the route at that time.
        if (peerConnectionFactory == null || audioAlgorithms == null) {
            return;
        }
        VodkaNetConfigs.AudioAecAlg targetAecAlg = resolveAecAlg();
        // Nothing changes unless the headset route moves AEC between the configured algorithm and
        // NONE.
        if (audioAlgorithms.getConfiguredAecAlg() == targetAecAlg) {
            return;
        }

        AudioPipelineConfig targetAlgorithms;
        try {
            targetAlgorithms = createAlgorithms(targetAecAlg);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(LOG_TAG).warnException(e, "Failed to refresh audio processing for current route");
            return;
        }
        // Read once, so the log and the constraint update use the same mic state even if the route
        // changes meanwhile.
        boolean headsetConnectedAtStart = isHeadsetConnected();
        MediaConstraints newConstraints = targetAlgorithms.createMediaConstraints(pcmDumpController);

        Logger.tag(LOG_TAG).debug(
                "Headset route AEC policy changed at runtime. old=%s, new=%s, micEnabled=%s, connected=%s",
                audioAlgorithms.getConfiguredAecAlg(), targetAecAlg, headsetConnectedAtStart, isIceConnected()
        );
        // Only a live capture source is updated in place. Without one, the new constraints take
        // effect the next time addLocalAudioTrack builds a source from the new config.
        if (headsetConnectedAtStart && localAudioSource != null) {
            try {
                localAudioSource.updateConstraints(newConstraints);
                Logger.tag(LOG_TAG).debug("AudioSource constraints updated for current route");
            } catch (RuntimeException e) {
                Logger.tag(LOG_TAG).warnException(e, "Failed to update AudioSource constraints");
            }
        } else if (headsetConnectedAtStart) {
            Logger.tag(LOG_TAG).warn("AudioSource is null while microphone is enabled; skip route-based AEC refresh");
        }
        // The factory and device module are not rebuilt here. recreateFactoryIfAecChanged does
        // that at the next createPeerConnection.
        audioAlgorithms = targetAlgorithms;
        logAlgorithmInfoIfDebug("refreshAudioProcessingForCurrentRoute");
        // The detector is rebuilt with the new pipeline, then its timer is reset.
        configureSpeakerDetector();
        stopSpeakerDetection();
    }

    public void setupEventReporter(
            VodkaNetConfigs configs,
            String appId,
            String channelId,
            String gameId,
            String channelToken,
            String token,
            String identifyType
    ) {
        createEventReporter(configs, appId, channelId, gameId, channelToken, token, identifyType);
    }

    public void setAudioProcessorListener(ExportCallback exportCallback) {
        if (audioStreamProcessor != null) {
            audioStreamProcessor.exportCachedAudio(exportCallback);
        }
    }

    public void setMicEnabled(boolean enabled, MicControlCallback callback) {
        // The target is queued first so the drain, if started, reads this value.
        boolean shouldDrain = queueMicControl(enabled, callback);
        // Invalidates route tasks queued by earlier requests. Only routes requested from now on
        // take effect.
        stopAudioManager();
        if (channelAudioManager != null) {
            try {
                channelAudioManager.setMicEnabledFlag(enabled);
            } catch (RuntimeException e) {
                Logger.tag(LOG_TAG).warnException(e, "Failed to update microphone flag");
            }
        }
        // Only the caller that started the drain runs it on NetworkExecutor. Other callers return
        // at once and their target is picked up by the running loop.
        if (shouldDrain) {
            NetworkExecutor.execute(() -> drainMicControl());
        } else {
            Logger.tag(LOG_TAG).debug("micControl(%s) coalesced while previous update is running", enabled);
        }
    }

    public void setSpeakingFlag(boolean speaking) {
        this.speaking = speaking;
    }

    public String getChannelId() {
        String value = this.channelIdProvider != null ? this.channelIdProvider.get() : "";
        return value != null ? value : "";
    }

    public float getPacketLossRate() {
        return qualityMonitor == null ? 0.0f : qualityMonitor.getLossRate();
    }

    public float getSignalLevel() {
        return qualityMonitor == null ? 0.0f : qualityMonitor.getLossRate();
    }

    public float getQualityRating() {
        return qualityMonitor == null ? 0.0f : qualityMonitor.getJitter();
    }

    public long getLastReportMs() {
        return qualityMonitor == null ? 0L : qualityMonitor.getReceiveBitrate();
    }

    public long getNextReportMs() {
        return qualityMonitor == null ? 0L : qualityMonitor.getSendBitrate();
    }

    public double getAverageDataChannelLatency() {
        // Returns 0.0 with no monitors, which avoids a division by zero. Otherwise it is the mean
        // over the registered monitors.
        if (dataChannels.isEmpty()) {
            return 0.0;
        }
        double totalLatency = 0.0;
        for (DataChannelLatencyMonitor monitor : dataChannels.values()) {
            totalLatency += monitor.getOneWayDelaySeconds();
        }
        return totalLatency / dataChannels.size();
    }

    public double getAverageDataChannelLoss() {
        if (dataChannels.isEmpty()) {
            return 0.0;
        }
        double totalLoss = 0.0;
        for (DataChannelLatencyMonitor monitor : dataChannels.values()) {
            totalLoss += monitor.getSelfPingSeconds();
        }
        return totalLoss / dataChannels.size();
    }

    /**
     * Returns whether PCM capture dump is enabled.
     */
    public boolean isPcmDumpEnabled() {
        return pcmDumpController.isPcmDumpEnabled();
    }

    /**
     * Starts uploading the current PCM dump.
     *
     * @param token       Upload token for request authentication.
     * @param uploadUrl   Upload target URL.
     * @param fileName    File name for the uploaded PCM dump.
     * @param reportCallback Optional callback, posted to the main thread.
     * @return true if the upload task was accepted, otherwise false.
     */
    public boolean startPcmDumpWithUpload(
            String token,
            String uploadUrl,
            String fileName,
            ReportCallback reportCallback
    ) {
        // The user's callback is wrapped so every state change is posted to the main thread.
        ReportCallback callback = reportCallback == null
                ? null
                : (state, message) -> postListenerEvent(reportCallback, state, message);
        return pcmDumpController.startUpload(token, uploadUrl, fileName, callback);
    }

    /**
     * Cancels the current upload task.
     *
     * @return true when the upload was cancelled, otherwise false
     */
    public boolean cancelPcmDumpUpload() {
        return pcmDumpController.cancelUpload();
    }

    private void createEventReporter(
            VodkaNetConfigs configs,
            String uid,
            String openid,
            String roomId,
            String token,
            String accessKey,
            String hostname
    ) {
        eventReporter = new VodkaEventReporter(context, configs, uid, openid, roomId, token, accessKey, hostname);
    }

    /**
     * Bound to the peerConnectionVersion value at creation. It ignores callbacks once a newer
     * version exists, and does not check connection identity.
     */
    private class VersionedPeerObserver implements PeerConnection.Observer {
        private final int version;

        VersionedPeerObserver(int version) {
            this.version = version;
        }

        private boolean isCurrentVersion(String source) {
            int activeVersion = peerConnectionVersion.get();
            if (version == activeVersion) {
                return true;
            }
            Logger.tag(LOG_TAG).debug(
                    "Ignore %s from stale PeerConnection version=%d, activeVersion=%d",
                    source,
                    version,
                    activeVersion
            );
            return false;
        }

        private void notifyIceState(PeerEventListener currentListener, PeerConnection.IceConnectionState newState) {
            // The version is checked again at delivery, because the executor may run this after a
            // teardown.
            if (!isCurrentVersion("onIceConnectionChange.notifyListener")) {
                return;
            }
            currentListener.onStatusChanged(newState);
        }

        private void dispatchIceState(PeerConnection.IceConnectionState newState) {
            PeerEventListener currentListener = listener;
            if (currentListener == null) {
                return;
            }
            // The listener is read now, but the call is made on NetworkExecutor, so ICE state
            // changes are never delivered on WebRTC's signaling thread.
            NetworkExecutor.execute(() -> notifyIceState(currentListener, newState));
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceCandidateError(IceCandidateErrorEvent event) {
            PeerConnection.Observer.super.onIceCandidateError(event);
        }

        @Override
        public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
            PeerConnection.Observer.super.onSelectedCandidatePairChanged(event);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            // Gathering changes are only logged for join timing. Null and stale states are
            // ignored.
            if (!isCurrentVersion("onIceGatheringChange")) {
                return;
            }
            if (newState == null) {
                Logger.tag(LOG_TAG).warn("Ignore null IceGatheringState");
                return;
            }

            switch (newState) {
                case GATHERING:
                    Logger.tag(LOG_TAG).info("%s stage=%s event=ice_gathering_started ts_ms=%d",
                            "[JoinTiming]", offerPurpose, elapsedRealtimeMs());
                    break;
                case COMPLETE:
                    Logger.tag(LOG_TAG).info("%s stage=%s event=ice_gathering_completed ts_ms=%d",
                            "[JoinTiming]", offerPurpose, elapsedRealtimeMs());
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (!isCurrentVersion("onIceConnectionChange")) {
                return;
            }
            if (newState == null) {
                Logger.tag(LOG_TAG).warn("Ignore null IceConnectionState");
                return;
            }

            Logger.tag(LOG_TAG).info("Ice State, version=%d, %s => %s", version, peerConnection, newState);
            dispatchIceState(newState);

            switch (newState) {
                case CHECKING:
                    // Marks checking so closeEngine cleans up even if nothing else is allocated.
                    // The call clock starts only if this connection has not connected before.
                    iceChecking.set(true);
                    if (!iceConnected) {
                        markCallStart();
                    }
                    Logger.tag(LOG_TAG).info("%s stage=%s event=ice_checking ts_ms=%d",
                            "[JoinTiming]", offerPurpose, elapsedRealtimeMs());
                    break;
                case CONNECTED:
                    Logger.tag(LOG_TAG).info("%s stage=%s event=ice_connected ts_ms=%d",
                            "[JoinTiming]", offerPurpose, elapsedRealtimeMs());
                    // The connect event is reported before the monitor starts. reportConnected
                    // resets the call clock and speaking count for the connected phase.
                    reportConnected();
                    // A monitor failure is only logged, so the listener has already been told
                    // about CONNECTED.
                    if (qualityMonitor != null) {
                        try {
                            qualityMonitor.start();
                        } catch (RuntimeException e) {
                            Logger.tag(LOG_TAG).warnException(e, "Failed to start WebRTC quality monitor");
                        }
                    }
                    requestStatsReport();
                    break;
                case DISCONNECTED:
                    Logger.tag(LOG_TAG).warn("ICE DISCONNECTED - transient state, not closing connection. Connection may recover automatically.");
                    break;
                case FAILED:
                    Logger.tag(LOG_TAG).warn("ICE FAILED - defer recovery to WebRTC listener.");
                    // The connection is not closed here; recovery is left to the listener.
                    break;
                case CLOSED:
                    Logger.tag(LOG_TAG).debug("ICE CLOSED - defer cleanup to WebRTC listener.");
                    // The connection is not closed here; cleanup is left to the listener.
                    break;
                default:
                    break;
            }
        }

        private void reportConnected() {
            if (eventReporter != null) {
                eventReporter.reportVoiceConnect(
                        getChannelId(),
                        getRemoteAddress(),
                        getRemotePort(),
                        speakingCount,
                        getCallElapsedMs(),
                        speaking,
                        VodkaConnectState.CONNECTED
                );
            }
            // Marks connected and resets the clock. A later CHECKING, for example during an ICE
            // restart, does not start a new call timer.
            iceConnected = true;
            callStartTimeMs = 0;
            speakingCount = 0;
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            Logger.tag(LOG_TAG).debug("onIceCandidatesRemoved called");
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            if (!isCurrentVersion("onAddStream")) {
                return;
            }
            if (mediaStream == null) {
                Logger.tag(LOG_TAG).warn("onAddStream with null MediaStream");
                return;
            }

            Logger.tag(LOG_TAG).debug("onAddStream %s", mediaStream.getId());
            // Strip the "server-sfu-sid-" or "mcu-sid-" prefix, or keep the id when no prefix exists.
            String remoteUid = stripSidPrefix(mediaStream.getId());
            // The local user's own stream, which the server may echo back, is not given a remote
            // volume entry.
            if (isLocalUserId(remoteUid)) {
                Logger.tag(LOG_TAG).debug("Ignore self stream for remote audio volume: %s", mediaStream.getId());
                return;
            }
            List<AudioTrack> audioTracks = mediaStream.audioTracks;
            if (audioTracks != null && !audioTracks.isEmpty()) {
                // Only the first audio track of each stream is tracked for volume.
                AudioTrack remoteAudioTrack = mediaStream.audioTracks.get(0);
                addRemoteAudioTrack(remoteUid, remoteAudioTrack);
                Logger.tag(LOG_TAG).debug("Remote audio track received: %s", remoteAudioTrack.id());
            } else {
                Logger.tag(LOG_TAG).warn("No audio tracks found in the remote stream");
            }
            // The listener is told about every non-self stream, even one with no audio tracks.
            if (listener != null) {
                listener.onAddRemoteStream(mediaStream);
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            if (!isCurrentVersion("onRemoveStream")) {
                return;
            }
            if (mediaStream == null) {
                Logger.tag(LOG_TAG).warn("onRemoveStream with null MediaStream");
                return;
            }

            Logger.tag(LOG_TAG).debug("onRemoveStream %s", mediaStream.getId());
            // Strip the "server-sfu-sid-" or "mcu-sid-" prefix, or keep the id when no prefix exists.
            String remoteUid = stripSidPrefix(mediaStream.getId());
            if (isLocalUserId(remoteUid)) {
                Logger.tag(LOG_TAG).debug("Ignore self stream removal for remote audio volume: %s", mediaStream.getId());
                return;
            }
            List<AudioTrack> audioTracks = mediaStream.audioTracks;
            if (audioTracks == null || audioTracks.isEmpty()) {
                Logger.tag(LOG_TAG).warn("No audio tracks found in the remote stream");
            } else {
                // Removal matches the add: the first audio track, under the same stripped id.
                AudioTrack remoteAudioTrack = mediaStream.audioTracks.get(0);
                if (remoteAudioTrack != null) {
                    removeRemoteAudioTrack(remoteUid, remoteAudioTrack);
                    Logger.tag(LOG_TAG).debug("Remote audio track removed: %s", remoteAudioTrack.id());
                }
            }
            if (listener != null) {
                listener.onRemoveRemoteStream();
            }
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            if (!isCurrentVersion("onDataChannel")) {
                return;
            }
            if (dataChannel == null) {
                Logger.tag(LOG_TAG).warn("onDataChannel with null DataChannel");
                return;
            }
            Logger.tag(LOG_TAG).debug("onDataChannel Add %s", dataChannel.state());
        }

        @Override
        public void onRenegotiationNeeded() {
            if (!isCurrentVersion("onRenegotiationNeeded")) {
                return;
            }
            Logger.tag(LOG_TAG).debug("onRenegotiationNeeded called");
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
            PeerConnection.Observer.super.onAddTrack(rtpReceiver, mediaStreams);
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            PeerConnection.Observer.super.onTrack(transceiver);
        }

        @Override
        public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState newState) {
            PeerConnection.Observer.super.onStandardizedIceConnectionChange(newState);
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            PeerConnection.Observer.super.onConnectionChange(newState);
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // A null sdp is dropped here, since addIceCandidate on the far side would reject it
            // anyway.
            if (!isCurrentVersion("onIceCandidate")) {
                return;
            }
            if (iceCandidate == null || iceCandidate.sdp == null) {
                Logger.tag(LOG_TAG).warn("Ignore null ICE candidate callback");
                return;
            }
            Logger.tag(LOG_TAG).info("%s stage=%s event=local_ice_candidate ts_ms=%d",
                    "[JoinTiming]", offerPurpose, elapsedRealtimeMs());
            // The full candidate, masked, is logged only at debug level. The timing line above is
            // always logged.
            if (isDebugLogEnabled()) {
                Logger.tag(LOG_TAG).debug("onIceCandidate %s", StringUtils.mask(iceCandidate.sdp));
            }
            if (listener != null) {
                listener.onIceCandidate(iceCandidate);
            }
        }
    }

    private static long elapsedRealtimeMs() {
        try {
            return SystemClock.elapsedRealtime();
        } catch (RuntimeException e) {
            // Falls back to the monotonic nanoTime clock in milliseconds if SystemClock throws, so
            // timing logs never fail.
            return System.nanoTime() / 1_000_000L;
        }
    }

    private static class RemoteAudioState {
        /**
         * Copy-on-write lets volume loops iterate while observer threads add or remove tracks
         * without locking.
         */
        final CopyOnWriteArrayList<AudioTrack> remoteTracks = new CopyOnWriteArrayList<>();
        volatile float volume = 1.0f;
        volatile boolean volumeSet = false;
    }

    // Accessors for the SDP observers of this package.

    static boolean isCurrentConnectionFor(WebRTCEngine engine, PeerConnection pc, int expectedVersion, String source) {
        // Static bridges let SDP observers in this package check the connection version and
        // rewrite SDP the same way the engine does.
        return engine.isCurrentConnection(pc, expectedVersion, source);
    }

    static SessionDescription applyFmtpForEngine(WebRTCEngine engine, SessionDescription description) {
        return engine.applyFmtpConfig(description);
    }

    static boolean isDebugLogEnabledFor(WebRTCEngine engine) {
        return engine.isDebugLogEnabled();
    }

}
