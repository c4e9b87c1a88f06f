/*
 * Runs one voice channel session at a time: a user logs in over HTTP, then joins a channel through
 * a TCP signaling client and a WebRTC engine, and reports results to app callbacks on the main
 * thread. Calls must come in order: init builds the HTTP client, the loggers and the engine; login
 * stores credentials in the shared ChannelSession; joinRoom marks the session JOINING under
 * joinLeaveLock. joinRoom then runs the TCP connect and the peer-connection offer in parallel, and
 * whichever of "TCP ready" or "local SDP set" arrives second sends the join message. ICE state
 * changes feed a timed ICE-restart recovery, and when its attempts run out it falls back to a full
 * signaling reconnect. Static package accessors at the end let other classes in the package read
 * and change this private state.
 */
package com.ixtefen.android.vodka;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.rtc.CallMetricsSink;
import app.rtc.PeerEventListener;
import util.FileLogTree;
import app.rtc.util.NetworkExecutor;
import app.rtc.util.StringUtils;
import app.signaling.MajorLoginClient;
import app.signaling.SignalingClient;
import app.signaling.VodkaEventReporter;

import logging.Logger;

import com.ixtefen.android.vodka.diagnostics.VodkaNativeDiagnostics;
import com.ixtefen.android.vodka.engine.WebRTCEngine;
import com.ixtefen.android.vodka.model.ChannelState;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.LoginResponseData;
import com.ixtefen.android.vodka.model.LoginResponseResult;
import com.ixtefen.android.vodka.model.TrafficStats;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberInfo;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import prototcp.Signalingservice;

/**
 * VodkaSDK public facade.
 *
 * <p>This facade owns only one signaling/WebRTC session at a time. A new {@code joinRoom()}
 * first leaves the current room, then reuses the login credentials.
 */
@Keep
public class VodkaSDK implements
        PeerEventListener,
        CallMetricsSink {

    /**
     * Created lazily by getInstance and not cleared anywhere in this class, so every field below
     * outlives individual join and leave cycles.
     */
    private static VodkaSDK instance;

    /**
     * Inclusive upper bound used by isInvalidVolumeGain: a gain of 10 is accepted and 10.01 is
     * rejected.
     */
    private static final float MAX_VOLUME_GAIN = 10f;

    /**
     * Assigned by init. The login success path reads region, app key and server URL from it, and
     * it relies on init having run first, which login ensures by checking httpClient.
     */
    private VodkaConfig vodkaConfig;
    /**
     * Set only when init finds no logger tree already planted. If the host app planted its own
     * tree, this stays null and updateFileLogConfig and closeFileLogTree do nothing.
     */
    private FileLogTree fileLogTree;
    private FileLogTree.DebugTree debugLogTree;

    /**
     * Non-null only after init; login and joinRoom treat null here as "not initialized".
     */
    private MajorLoginClient httpClient;
    /**
     * The client of the current session. joinRoom replaces it and leaveRoom detaches it, and other
     * threads can change it too, so most readers copy it to a local variable before the null check
     * and the call.
     */
    private SignalingClient signalingClient;
    /**
     * Created once by the first successful init. If its constructor throws, it stays null and
     * joinRoom rejects every join with ERROR_NOT_INIT.
     */
    private WebRTCEngine webRTCEngine;

    /**
     * The single shared session record: login credentials, net configs, channel id/type/env,
     * state, app callback, members and the "join response ready" flag. Its identity never changes,
     * so readers need no lock to reach it.
     */
    private final ChannelSession roomSession = new ChannelSession();
    /**
     * Serializes the state checks and transitions in joinRoom and leaveRoom. It is exposed to
     * package code through getJoinLeaveLock.
     */
    private final Object joinLeaveLock = new Object();

    /**
     * Built once in the constructor, so every SignalingClient created by joinRoom reports to the
     * same listener.
     */
    private final SignalingClient.SignalingListener signalingCallback;
    /**
     * Guards iceDisconnectedRecoveryFuture and iceRestartAttempts so that scheduling, cancelling
     * and counting restart attempts stay consistent across the executor and callback threads.
     */
    private final Object iceRecoveryLock = new Object();

    /**
     * The microphone state the user last asked for through micControl while joined or
     * reconnecting. onConnectSuccess reads it to restore the mic after a reconnect, and
     * leaveRoomForRejoin resets it to false.
     */
    private volatile boolean userMicrophoneEnabled = false;
    /**
     * Set by pauseChannel only when the speaker was actually on, so resumeChannel turns back on
     * only what pause turned off.
     */
    private volatile boolean isSpeakerphonePaused = false;
    /**
     * Set by pauseChannel only when the mic was actually enabled. It is cleared on resume, on
     * leave, and when a reconnect restores the mic successfully.
     */
    private volatile boolean isMicrophonePaused = false;
    /**
     * True while an ICE restart cycle is running. reportPendingConnectFailureOnLeave uses it to
     * report a failed connection if the user leaves mid-recovery.
     */
    private volatile boolean isIceRecoveryInProgress = false;
    /**
     * At most one pending ICE recovery check. scheduleIceDisconnectedRecovery does nothing while
     * this future is still pending.
     */
    private ScheduledFuture<?> iceDisconnectedRecoveryFuture;
    /**
     * ICE restarts made since the last CONNECTED or COMPLETED. onIceDisconnectedRecoveryTimeout
     * compares it with the configured maximum.
     */
    private int iceRestartAttempts;
    /**
     * Written on every onStatusChanged and read when the recovery timer fires, so the timer
     * decides based on the state at that moment, not the state at scheduling time.
     */
    private volatile PeerConnection.IceConnectionState latestIceConnectionState;

    // Parallel-join gate: the local offer is created in parallel with the TCP handshake, so two events
    // can arrive in any order (TCP ready OR PC SDP ready). Whichever is second sends join_channel.
    private final Object joinGateLock = new Object();
    /**
     * Set to true from package code once TCP is ready, through setTcpReadyForJoin. resetJoinGate
     * clears it at each join.
     */
    private volatile boolean isTcpReadyForJoin = false;
    /**
     * Holds the local offer when it was set before TCP was ready, waiting for the TCP side to send
     * it. resetJoinGate clears it so a stale offer from an earlier attempt is never sent.
     */
    private volatile SessionDescription pendingLocalSdp;

    /**
     * Get the singleton VodkaSDK instance.
     */
    public static synchronized VodkaSDK getInstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new VodkaSDK();
        }
        return instance;
    }

    private VodkaSDK() {
        // The listener keeps a reference to this facade so it can drive session state through the
        // package accessors.
        this.signalingCallback = new SignalingEventListener(this);
    }

    /**
     * Initialize the SDK.
     *
     * @param context the context, recommended using Application Context
     * @param config  the SDK configuration
     */
    public void init(Context context, VodkaConfig config) {
        // A null context returns before any field is touched, so state from an earlier init, if
        // any, stays in place.
        if (context == null) {
            Logger.error("init failed: context is null");
            return;
        }

        if (config == null) {
            // Use default configuration
            config = new VodkaConfig.Builder().build();
        }
        this.vodkaConfig = config;

        // Initialize HTTP client
        httpClient = new MajorLoginClient(config, getSdkVersion());

        // Uses the application-wide context when one is available, so the long-lived engine and
        // file logger do not hold on to a shorter-lived context such as an Activity.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        // Plants loggers only when none exist, so calling init again does not add duplicate trees.
        // The fileLogTree from the first init stays in use.
        if (Logger.treeCount() == 0) {
            int logLevel = VodkaLogLevel.Companion.mapVodkaLogLevelToAndroid(config.getLogLevel());
            // A logger failure does not stop init: the SDK continues without file logging. If only
            // the debug tree fails, the file tree has already been planted and stays.
            try {
                fileLogTree = new FileLogTree(appContext, logLevel);
                Logger.plant(fileLogTree);

                if (config.isDebug()) {
                    debugLogTree = new FileLogTree.DebugTree(logLevel);
                    Logger.plant(debugLogTree);
                }
            } catch (RuntimeException e) {
                Logger.warn(e, "Failed to initialize file logger");
            }
        }

        Logger.debug("Init vodka(%s) with log level: %s", getSdkVersion(), config.getLogLevel());

        // Initialize WebRTC aggregator
        if (webRTCEngine == null) {
            // The engine is built only once. A later init skips this block and only refreshes the
            // providers below.
            try {
                webRTCEngine = new WebRTCEngine(appContext);
                webRTCEngine.setEngineListener(this);
                webRTCEngine.setEventReportConfig(this);
            } catch (RuntimeException e) {
                Logger.error(e, "Failed to initialize WebRTCEngine");
                webRTCEngine = null;
            }
        }

        if (webRTCEngine != null) {
            // These providers are set again on every init. They let the engine pull the current
            // channel id and local member id from roomSession whenever it needs them, so the
            // values follow the latest login and join.
            webRTCEngine.setChannelIdProvider(this::getCurrentChannelId);
            webRTCEngine.setLocalUserIdProvider(this::getBindAccountId);
        }
    }

    /**
     * Both report-flag methods below and this one read roomSession, so their answers change with
     * each login without the engine being told.
     */
    @Override
    public String getBindAccountId() {
        return roomSession.getLocalMemberId();
    }

    @Override
    public boolean isReportEnabled() {
        return roomSession.isReportEnabled();
    }

    @Override
    public boolean isEventReportEnabled() {
        return roomSession.isEventReportEnabled();
    }

    /**
     * Get the current SDK configuration.
     */
    public VodkaConfig getConfig() {
        // Falls back to a default config when init has not run yet, and caches it. A later init
        // still overwrites it with the config it was given.
        if (vodkaConfig == null) {
            vodkaConfig = new VodkaConfig.Builder().build();
        }
        return vodkaConfig;
    }

    /**
     * Get the SDK version.
     */
    public String getSdkVersion() {
        return "0.4.12";
    }

    /**
     * Get the current joined channel ID.
     *
     * @return the current channel ID
     */
    public String getCurrentChannelId() {
        return roomSession.getChannelId();
    }

    /**
     * Get the IDs of all members in the currently joined channel.
     *
     * @return list of member account IDs
     */
    public List<String> getCurrentMemberIds() {
        return roomSession.getMemberIds();
    }

    public List<MemberInfo> getCurrentMemberList() {
        return roomSession.getMembers();
    }

    /**
     * Query whether PCM dump is enabled.
     *
     * @return false if the SDK is not initialized, otherwise the engine's answer
     */
    public boolean isPcmDumpEnable() {
        return webRTCEngine != null && webRTCEngine.isPcmDumpEnabled();
    }

    /**
     * Query whether PCM dump files exist locally.
     *
     * @return false if the SDK is not initialized, otherwise the engine's answer
     */
    public boolean isPcmDumpFilesExist() {
        return webRTCEngine != null && webRTCEngine.isDumpRunning();
    }

    /**
     * Query whether Mic Touch Detector is supported.
     *
     * @return true if Mic Touch Detector is supported
     */
    public boolean isMicTouchDetectorSupported() {
        // The native call can fail when the native library is not loaded. Catching
        // UnsatisfiedLinkError turns that into a plain false instead of a crash.
        try {
            return PeerConnectionFactory.isMicTouchDetectorSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.warn(e, "Failed to query Mic Touch Detector support");
            return false;
        }
    }

    /**
     * Upload local PCM dump files through the current report URL.
     *
     * @param callback optional upload callback
     * @return false if the report URL is empty or the SDK is not initialized, otherwise the engine's result
     */
    public boolean uploadPcmDumpFiles(ReportCallback callback) {
        // The report address comes from the last login, so before login this is empty and the
        // upload fails at once with a FAILED callback.
        String reportUrl = roomSession.getReportAddress();
        if (TextUtils.isEmpty(reportUrl)) {
            Logger.warn("getReportUrls empty");
            notifyPcmDumpUploadStatus(callback, ReportCallback.ReportState.FAILED, "Report URL is empty");
            return false;
        }

        if (webRTCEngine == null) {
            Logger.warn("WebRTCEngine is null, cannot upload PCM dump files");
            notifyPcmDumpUploadStatus(callback, ReportCallback.ReportState.FAILED, "VodkaSDK not initialized");
            return false;
        }

        // Authenticates the upload with the token and local member id from the current login. The
        // engine's boolean result is returned unchanged.
        return webRTCEngine.startPcmDumpWithUpload(
                roomSession.getToken(),
                reportUrl,
                roomSession.getLocalMemberId(),
                callback
        );
    }

    private void notifyPcmDumpUploadStatus(
            ReportCallback callback,
            ReportCallback.ReportState state,
            String message
    ) {
        // A null callback means the caller does not want status updates. Non-null callbacks are
        // always called on the main thread.
        if (callback == null) {
            return;
        }
        NetworkExecutor.runOnMainThread(() -> callback.onStateChanged(state, message));
    }

    /**
     * Cancel the PCM dump file upload.
     *
     * @return false if the SDK is not initialized, otherwise the engine's result
     */
    public boolean cancelPcmDumpUploadFiles() {
        if (webRTCEngine == null) {
            Logger.warn("WebRTCEngine is null, cannot cancel PCM dump upload");
            return false;
        }
        return webRTCEngine.cancelPcmDumpUpload();
    }

    /**
     * Delete local PCM dump files.
     *
     * @return false if the SDK is not initialized, otherwise the engine's result
     */
    public boolean deletePcmDumpFiles() {
        if (webRTCEngine == null) {
            Logger.warn("WebRTCEngine is null, cannot delete PCM dump files");
            return false;
        }
        return webRTCEngine.isDumpFlushing();
    }

    public boolean dumpThreadStates(String path) {
        // Hands the path straight to the native diagnostics and returns their result as is.
        return VodkaNativeDiagnostics.dumpThreadStates(path);
    }

    /**
     * Query algorithm configuration summary.
     *
     * @return algorithm configuration summary
     */
    public String getAlgorithmInfo() {
        if (webRTCEngine != null) {
            String baseInfo = buildSdkRuntimeInfo();
            String engineInfo = webRTCEngine.getAlgorithmInfo();
            // Output is the runtime info block, then the engine's text on a new line, or the block
            // alone when the engine returns null or empty text.
            return TextUtils.isEmpty(engineInfo) ? baseInfo : baseInfo + "\n" + engineInfo;
        }
        return "VodkaSDK not initialized.";
    }

    /**
     * Get received and sent traffic statistics.
     *
     * @return traffic statistics snapshot; zeros if the SDK is not initialized
     */
    public TrafficStats getAverageTrafficStats() {
        if (webRTCEngine == null) {
            // Before init there is no engine to ask, so a zero snapshot stands in for "no
            // traffic".
            return new TrafficStats(0L, 0L);
        }
        return new TrafficStats(webRTCEngine.getNextReportMs(), webRTCEngine.getLastReportMs());
    }

    /**
     * Query the IP of the connected WebRTC voice server.
     */
    public String getVoiceServerIp() {
        if (webRTCEngine != null) {
            return webRTCEngine.getRemoteAddress();
        }
        return null;
    }

    /**
     * Query the port of the connected WebRTC voice server.
     */
    public int getVoiceServerPort() {
        if (webRTCEngine != null) {
            return webRTCEngine.getRemotePort();
        }
        return 0;
    }

    /**
     * Authenticate with the major service.
     * Must be called before joinRoom().
     */
    public void login(String openId, InitCallback callback) {
        // Checks run in order: a missing init is reported as ERROR_NOT_INIT before an empty openId
        // is reported as INVALID_PARAMETER.
        if (httpClient == null) {
            Logger.warn("login failed: SDK not initialized");
            notifyInitCallback(callback, ErrorCode.ERROR_NOT_INIT.getCode(), "VodkaSDK not initialized");
            return;
        }
        if (TextUtils.isEmpty(openId)) {
            Logger.warn("login failed: accountId is empty");
            notifyInitCallback(callback, ErrorCode.INVALID_PARAMETER.getCode(), "accountId is empty");
            return;
        }

        // HTTP call on background thread, allow blocking
        NetworkExecutor.execute(() -> {
            LoginResponseResult result = null;
            try {
                result = httpClient.majorLogin(openId);
            } catch (RuntimeException e) {
                Logger.error(e, "Major login crashed");
                result = new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, e.getMessage());
            }

            final LoginResponseResult finalResult = result;
            NetworkExecutor.runOnMainThread(() -> {
                // Only a successful response with token and signaling IP counts as success
                if (finalResult != null && finalResult.isSuccess() && finalResult.data != null
                        && !TextUtils.isEmpty(finalResult.data.token)
                        && !TextUtils.isEmpty(finalResult.data.signalingIP)) {
                    LoginResponseData data = finalResult.data;
                    // Stores openId, token, signaling address and net configs. joinRoom later
                    // requires these through hasSignalingCredentials.
                    roomSession.applyLogin(openId, data);
                    if (webRTCEngine != null) {
                        // Each successful login rebuilds the event reporter with the new token and
                        // configs. The auth timing is reported through that fresh reporter.
                        webRTCEngine.setupEventReporter(
                                data.netConfigs,
                                data.token,
                                openId,
                                vodkaConfig.getRegion(),
                                vodkaConfig.getAppKey(),
                                getSdkVersion(),
                                vodkaConfig.getServerUrl()
                        );
                        VodkaEventReporter reporter = webRTCEngine.getEventReporter();
                        if (reporter != null) {
                            reporter.reportAuth(finalResult.responseCode, finalResult.durationTime);
                        }
                    }
                    // Applies the log level, file name and size limit that the server returned to
                    // the file logger.
                    updateFileLogConfig(data.netConfigs);
                    notifyInitCallback(callback, ErrorCode.SUCCESS.getCode(), "Init successful");
                    return;
                }

                // Unified error handling
                ErrorCode code = (finalResult != null && finalResult.code != null)
                        ? finalResult.code
                        : ErrorCode.MAJOR_LOGIN_FAILED;
                String msg = (finalResult == null) ? "Login response is null" : finalResult.msg;
                Logger.error("Init failed: %s", StringUtils.nullToEmpty(msg));
                notifyInitCallback(callback, code.getCode(), "Init failed: " + msg);
            });
        });
    }

    /**
     * Join the WebRTC room.
     *
     * @param channelId   channel number
     * @param channelType channel type (WORLD, GUILD, etc.)
     * @param envType     environment type. Defaults to SIMPLE when null is passed.
     * @param callback    join result callback
     */
    public void joinRoom(
            String channelId,
            ChannelType channelType,
            ChannelEnvType envType,
            ChannelCallback callback
    ) {
        // A null envType becomes SIMPLE, and that value is used for the configs and stored in the
        // session.
        final ChannelEnvType effectiveEnvType = (envType != null) ? envType : ChannelEnvType.SIMPLE;
        Logger.debug("[LeaveJoinTiming] join begin, channelId=%s", channelId);
        Logger.debug("Joining room: %s, channelType: %s, channelEnvType: %s", channelId, channelType, effectiveEnvType);

        // 1. Validate SDK state and parameters (keep check order).
        if (httpClient == null
                || webRTCEngine == null
                || !webRTCEngine.isChannelAudioReady()) {
            // Failures before the lock go to the caller's callback only; the current session, if
            // any, is left as it is.
            Logger.error("VodkaSDK is not fully initialized, cannot join room.");
            BaseResult result = new BaseResult(ErrorCode.ERROR_NOT_INIT.getCode(), "VodkaSDK not initialized.");
            rejectJoin(callback, result);
            return;
        }

        // Reached only after the engine reports channel audio ready. An empty channel id is
        // rejected without touching the current session.
        if (TextUtils.isEmpty(channelId)) {
            Logger.error("Room ID is empty, cannot join room.");
            BaseResult result = new BaseResult(ErrorCode.INVALID_PARAMETER.getCode(), "Room ID is empty.");
            rejectJoin(callback, result);
            return;
        }

        // Requires a successful login, because the signaling address and token below come from
        // roomSession.
        if (!roomSession.hasSignalingCredentials()) {
            Logger.error("Signaling parameters are not set. Please login first before joining a room.");
            BaseResult result = new BaseResult(ErrorCode.ERROR_NOT_INIT.getCode(), "Signaling parameters are not set. Please login first.");
            rejectJoin(callback, result);
            return;
        }

        // 2. Atomically stamp JOINING + channel context while holding the lock.
        final SignalingClient connectingClient;
        // The state check, the optional teardown and the stamping of the new channel all happen
        // under one lock, so a concurrent leaveRoom or joinRoom sees either the old session or the
        // new one, never a mix.
        synchronized (joinLeaveLock) {
            ChannelState currentState = roomSession.getState();
            // A repeat join to the same channel while JOINING or JOINED returns silently. The new
            // callback is neither called nor stored, and the earlier callback keeps receiving
            // events.
            if ((currentState == ChannelState.CHANNEL_STATE_JOINING || currentState == ChannelState.CHANNEL_STATE_JOINED)
                    && TextUtils.equals(channelId, roomSession.getChannelId())) {
                Logger.debug("[LeaveJoinTiming] duplicate join ignored, channelId=%s", channelId);
                return;
            }

            // Joining a different channel, or finding a leftover client, tears the old session
            // down synchronously through leaveRoomForRejoin. The old callback gets no onLeft,
            // because that method clears it.
            if (currentState == ChannelState.CHANNEL_STATE_JOINED
                    || currentState == ChannelState.CHANNEL_STATE_JOINING
                    || signalingClient != null) {
                Logger.debug("[LeaveJoinTiming] auto-leave before join, oldChannelId=%s", roomSession.getChannelId());
                leaveRoomForRejoin();
            }

            // The start time feeds the join duration reported in onConnectSuccess through
            // consumeElapsed.
            roomSession.setState(ChannelState.CHANNEL_STATE_JOINING);
            roomSession.setStartTime(SystemClock.elapsedRealtime());
            roomSession.setCallback(callback);

            // Builds an env-adjusted copy of the login configs and initializes the engine's peer
            // connection factory with it before the signaling client is created.
            VodkaNetConfigs netConfigs = prepareNetConfigsForChannelEnv(effectiveEnvType);
            signalingClient = new SignalingClient(
                    roomSession.getSignalingIp(),
                    roomSession.getSignalingPort(),
                    roomSession.getToken(),
                    netConfigs,
                    signalingCallback,
                    channelId,
                    webRTCEngine.getEventReporter()
            );

            // The channel context is set before the lock is released and before the parallel tasks
            // start. resetJoinGate clears any TCP-ready flag or offer left from a previous
            // attempt.
            roomSession.setChannelId(channelId);
            roomSession.setChannelType(channelType);
            roomSession.setEnvType(effectiveEnvType);
            resetJoinGate();
            // The local copy ties both tasks to this attempt's client.
            // startParallelPeerConnectionInit compares it with the current field to detect a join
            // that was replaced in the meantime.
            connectingClient = signalingClient;
        }

        // 3. TCP handshake + PC init + createOffer run in parallel; whoever finishes second sends
        //    join_channel.
        NetworkExecutor.execute(connectingClient::connectToServer);
        // Both tasks are submitted after the lock is released, so the network and peer-connection
        // work never runs while holding joinLeaveLock.
        NetworkExecutor.execute(() -> startParallelPeerConnectionInit(connectingClient));
    }

    /**
     * Static and independent of roomSession: early rejections reach only the caller's callback, on
     * the main thread.
     */
    private static void rejectJoin(ChannelCallback callback, BaseResult result) {
        if (callback != null) {
            NetworkExecutor.runOnMainThread(() -> callback.onConnectFailed(result.getResultCode(), result.getMessage()));
        }
    }

    /**
     * Leave the current WebRTC RoomSession and release signaling connection resources.
     *
     * <p>This method only exits the currently joined room. The login state is kept, so
     * no re-login is needed before the next {@code joinRoom()}.</p>
     *
     * <p>Cleanup first stops local WebRTC audio, then shuts down the signaling client.</p>
     *
     * <p>Callback contract:</p>
     * <ul>
     *   <li>If the channel is not {@code IDLE}, the leave runs through the signaling client
     *       and the caller's callback is notified by it.</li>
     *   <li>If the channel is {@code IDLE}, only the stored callback (if any) receives
     *       {@code onLeft}, without affecting login state.</li>
     * </ul>
     */
    public void leaveRoom() {
        final SignalingClient clientToLeave;
        final ChannelCallback callbackToNotify;
        final String channelIdSnapshot;
        final boolean isActiveConnection;
        synchronized (joinLeaveLock) {
            ChannelState current = roomSession.getState();
            // A second leave during LEAVING returns without any callback. The first leave's flow
            // finishes the job.
            if (current == ChannelState.CHANNEL_STATE_LEAVING) {
                Logger.info("leaveRoom called while leave is already in progress");
                return;
            }
            // Any state other than IDLE, including JOINING, counts as active. The client is
            // detached under the lock so other threads see null right away. The callback is not
            // snapshotted here, because the signaling listener notifies it.
            isActiveConnection = current != ChannelState.CHANNEL_STATE_IDLE;
            if (isActiveConnection) {
                Logger.debug("[LeaveJoinTiming] leave begin, channelId=%s", roomSession.getChannelId());
                clientToLeave = signalingClient;
                signalingClient = null;
                roomSession.setState(ChannelState.CHANNEL_STATE_LEAVING);
                callbackToNotify = null;
                channelIdSnapshot = null;
            } else {
                Logger.info("leaveRoom called but channelState is IDLE, just callback onLeaveChannel");
                clientToLeave = null;
                callbackToNotify = roomSession.getCallback();
                channelIdSnapshot = roomSession.getChannelId();
            }
        }

        if (isActiveConnection) {
            // Reports an in-flight reconnect or ICE recovery as failed while the client and flags
            // still describe that attempt.
            reportPendingConnectFailureOnLeave(clientToLeave);
            // 1. Stop local transmit/receive before the signaling leave.
            if (webRTCEngine != null) {
                try {
                    // Local audio stops before the signaling leave. A failure here is only logged,
                    // so the signaling leave still runs.
                    webRTCEngine.onChannelLeft();
                } catch (RuntimeException e) {
                    Logger.warn(e, "leaveRoom WebRTC/audio cleanup failed");
                }
            }

            if (clientToLeave != null) {
                try {
                    // A normal signaling leave. If it throws, the client is terminated and a
                    // disconnect is fed to the listener by hand, so the leave still completes.
                    clientToLeave.leaveRoom();
                } catch (RuntimeException e) {
                    Logger.warn(e, "leaveRoom signaling failed");
                    clientToLeave.terminate("leaveRoom signaling failed");
                    signalingCallback.onDisconnected(clientToLeave);
                }
            } else {
                // With no client to leave, the listener's disconnect handling still runs, with a
                // null client, so the session still goes through its teardown.
                signalingCallback.onDisconnected(null);
            }

            // Only the pause flags reset here. userMicrophoneEnabled keeps its value, unlike in
            // leaveRoomForRejoin.
            isMicrophonePaused = false;
            isSpeakerphonePaused = false;
        } else if (callbackToNotify != null) {
            // In IDLE, a stored callback still gets onLeft on the main thread with the channel id
            // captured under the lock. clearChannelCallback then removes it only if a newer join
            // has not already installed a different callback.
            NetworkExecutor.runOnMainThread(() -> {
                try {
                    callbackToNotify.onLeft(channelIdSnapshot);
                } finally {
                    closeFileLogTree();
                    clearChannelCallback(callbackToNotify);
                }
            });
        } else {
            // Nothing to notify, so only the file log is closed.
            closeFileLogTree();
        }
    }

    /**
     * Called only from joinRoom while joinLeaveLock is held. It terminates the client instead of
     * sending a signaling leave and calls no listener, so the state becomes IDLE synchronously and
     * the new join can start at once.
     */
    private void leaveRoomForRejoin() {
        SignalingClient clientToLeave = signalingClient;
        signalingClient = null;
        reportPendingConnectFailureOnLeave(clientToLeave);
        // Stops any pending ICE recovery timer from the old session, so it cannot restart ICE on
        // the new one.
        cancelIceDisconnectedRecovery();

        if (webRTCEngine != null) {
            try {
                webRTCEngine.onChannelLeft();
            } catch (RuntimeException e) {
                Logger.warn(e, "leaveRoomForRejoin WebRTC/audio cleanup failed");
            }
        }

        if (clientToLeave != null) {
            try {
                clientToLeave.terminate("leaveRoomForRejoin");
            } catch (RuntimeException e) {
                Logger.warn(e, "leaveRoomForRejoin signaling shutdown failed");
            }
        }

        userMicrophoneEnabled = false;
        isMicrophonePaused = false;
        isSpeakerphonePaused = false;
        // The callback is cleared before IDLE is set, so the old callback receives nothing after
        // the switch.
        roomSession.clearCallback();
        roomSession.setState(ChannelState.CHANNEL_STATE_IDLE);
        closeFileLogTree();
    }

    /**
     * Pause the current WebRTC RoomSession without leaving it.
     */
    public int pauseChannel() {
        // Pause works only in JOINED. Otherwise the error code is both returned and sent through
        // onPaused.
        if (roomSession.getState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("Channel is not connected, cannot pauseChannel");
            BaseResult result = new BaseResult(
                    ErrorCode.INVALID_STATE.getCode(),
                    "Channel is not connected, cannot pauseChannel");
            notifyPauseResumeResult(PauseResumeAction.PAUSE, result);
            return result.getResultCode();
        }

        // Example: with mic and speaker both on, the mic is marked paused, the speaker is muted
        // and marked paused, and a single onPaused fires when the engine reports the mic result.
        // With the mic off, onPaused fires immediately with a default result.
        boolean willPauseMic = isMicrophoneEnabled();
        if (willPauseMic) {
            isMicrophonePaused = true;
            applyMicrophoneStateToPeerConnection(
                    false,
                    result -> notifyPauseResumeResult(PauseResumeAction.PAUSE, result)
            );
        }

        if (isSpeakerphoneOn()) {
            // setSpeakerphoneOn also sends the muted state to signaling, so the server sees the
            // pause.
            setSpeakerphoneOn(false);
            isSpeakerphonePaused = true;
        }

        if (!willPauseMic) {
            notifyPauseResumeResult(PauseResumeAction.PAUSE, new BaseResult());
        }
        return 0;
    }

    /**
     * Resume the current WebRTC RoomSession after pauseChannel().
     */
    public int resumeChannel() {
        if (roomSession.getState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("Channel is not connected, cannot resumeChannel");
            BaseResult result = new BaseResult(
                    ErrorCode.INVALID_STATE.getCode(),
                    "Channel is not connected, cannot resumeChannel");
            notifyPauseResumeResult(PauseResumeAction.RESUME, result);
            return result.getResultCode();
        }

        // Exactly one onResumed fires. When the mic was paused, the speaker is restored inside the
        // mic completion, after the engine's result. Otherwise the speaker is restored
        // immediately.
        boolean willResumeMic = isMicrophonePaused;
        if (willResumeMic) {
            isMicrophonePaused = false;
            applyMicrophoneStateToPeerConnection(
                    true,
                    result -> {
                        if (isSpeakerphonePaused) {
                            setSpeakerphoneOn(true);
                            isSpeakerphonePaused = false;
                        }
                        notifyPauseResumeResult(PauseResumeAction.RESUME, result);
                    }
            );
        }

        if (!willResumeMic && isSpeakerphonePaused) {
            setSpeakerphoneOn(true);
            isSpeakerphonePaused = false;
        }

        if (!willResumeMic) {
            notifyPauseResumeResult(PauseResumeAction.RESUME, new BaseResult());
        }
        return 0;
    }

    /**
     * Set the microphone state locally.
     */
    public void micControl(boolean on) {
        Logger.info("VodkaSdk MicControl: microphone enable=%s", on);
        // The user's wish is recorded even during a reconnect, when the state may be JOINING, but
        // it is applied only in JOINED. Example: micControl(true) during a reconnect sets the flag
        // and returns, and onConnectSuccess enables the mic once rejoined.
        if (roomSession.getState() == ChannelState.CHANNEL_STATE_JOINED || isReconnectInProgress()) {
            userMicrophoneEnabled = on;
        }
        if (roomSession.getState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("Channel is not connected, cannot micControl to %s", on);
            return;
        }
        Logger.info("Set microphone enabled: %b", on);
        applyMicrophoneStateToPeerConnection(on, null);
    }

    /**
     * Notify signaling of the microphone state, then apply it to the PeerConnection.
     */
    private void applyMicrophoneStateToPeerConnection(boolean on, ResultCallback callback) {
        // Checks the state again because pause and resume call this too. A non-JOINED session gets
        // INVALID_STATE through the completion instead of an engine call.
        if (roomSession.getState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("Channel is not connected, skip micControl to %s", on);
            runCompletion(callback, new BaseResult(
                    ErrorCode.INVALID_STATE.getCode(),
                    "Channel is not connected, skip micControl"));
            return;
        }

        // Signaling is told before the engine changes the mic, whatever the engine's later result.
        // Turning the mic off also sends speaking-stop events.
        notifyMicrophoneStateToSignaling(on);

        if (webRTCEngine != null) {
            if (callback == null) {
                webRTCEngine.setMicEnabled(on, null);
            } else {
                // Wraps the engine's code and message in a BaseResult. The completion runs on
                // whatever thread the engine calls back on.
                webRTCEngine.setMicEnabled(on, result -> runCompletion(
                        callback,
                        new BaseResult(result.getCode(), result.getMessage())));
            }
        } else {
            Logger.warn("WebRTCEngine is null, cannot change microphone state");
            if (callback != null) {
                runCompletion(callback, new BaseResult(
                        ErrorCode.INTERNAL_ERROR.getCode(),
                        "WebRTCEngine is null, cannot change microphone state"));
            }
        }
    }

    /**
     * Set the speaker playback state locally.
     */
    public void setSpeakerphoneOn(boolean on) {
        Logger.info("Set speakerphone on: %b", on);
        // Works in any channel state: the engine is muted with the inverted flag, and signaling is
        // told only if a client exists.
        if (webRTCEngine != null) {
            webRTCEngine.setSpeakerMuted(!on);
        }
        SignalingClient client = signalingClient;
        if (client != null) {
            boolean speakerMuted = !on;
            try {
                client.sendSpeakerMuteState(speakerMuted);
            } catch (RuntimeException e) {
                Logger.warn(e, "Failed to send speaker mute state");
            }
        }
    }

    /**
     * Query whether microphone capture is currently enabled.
     */
    public boolean isMicrophoneEnabled() {
        return webRTCEngine != null && webRTCEngine.isConnectedWithMic();
    }

    /**
     * Adjust local playback volume for all remote audio streams.
     *
     * @param gain gain value in [0, 10]
     */
    public void setPlayVolume(float gain) {
        // Rejected values are only logged: NaN, infinities, anything below 0 and anything above
        // MAX_VOLUME_GAIN. For example 10.5 or -0.1 leave the volume unchanged.
        if (isInvalidVolumeGain(gain)) {
            Logger.warn("Invalid play volume: %s", gain);
            return;
        }
        if (webRTCEngine != null) {
            webRTCEngine.setRemoteAudioVolume(gain);
        }
    }

    /**
     * Adjust local playback volume for a specific remote member.
     *
     * @param userId target member account ID
     * @param gain gain value in [0, 10]
     */
    public void setUserVolume(String userId, float gain) {
        // An empty user id or an invalid gain is logged and ignored. The gain range is the same 0
        // to 10 check used by setPlayVolume.
        if (TextUtils.isEmpty(userId)) {
            Logger.warn("Invalid user volume target: userId is empty");
            return;
        }
        if (isInvalidVolumeGain(gain)) {
            Logger.warn("Invalid user volume for %s: %s", userId, gain);
            return;
        }
        if (webRTCEngine != null) {
            webRTCEngine.setUserVolume(userId, gain);
        }
    }

    /**
     * Accepted for API compatibility; only logs the requested value. Speaker/microphone control
     * follows {@link #setSpeakerphoneOn(boolean)} and {@link #micControl(boolean)}.
     *
     * @param release whether to release the microphone
     */
    public void setReleaseMicWhenMute(boolean release) {
        Logger.info("setReleaseMicWhenMute: %s", release);
    }

    /**
     * Forwards real-time audio metrics to signaling.
     */
    @Override
    public void reportMetrics(float delayS, float signalLevel, float qualityRating, float selfDelayS) {
        // Metrics arrive from the engine. They are dropped when there is no signaling client, and
        // send failures are only logged.
        SignalingClient client = signalingClient;
        if (client != null) {
            try {
                client.reportMetrics(delayS, signalLevel, qualityRating, selfDelayS);
            } catch (RuntimeException e) {
                Logger.warn(e, "Failed to report metrics");
            }
        }
    }

    /**
     * Set only the microphone members who are allowed to receive sound
     */
    public void setVoiceReceivers(List<String> accountIds, boolean isWhitelistModel) {
        if (roomSession.getState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("Channel is not connected, cannot setVoiceReceivers");
            return;
        }
        Logger.info(
                "setVoiceReceivers() called with: userIds = [" + accountIds + "], isAll = [" + isWhitelistModel + "]");
        if (signalingClient == null) {
            Logger.warn("Signaling client is null, cannot setVoiceReceivers");
            return;
        }
        // The allowed-receiver list is saved to roomSession first, then sent to signaling with the
        // same arguments.
        roomSession.updateAllowedIds(accountIds, isWhitelistModel);
        signalingClient.setReceivers(accountIds, isWhitelistModel);
    }

    /**
     * Query the speaker playback state.
     *
     * @return true if speaker playback is enabled
     */
    public boolean isSpeakerphoneOn() {
        return webRTCEngine != null && !webRTCEngine.isSpeakerMuted();
    }

    /**
     * Mute or unmute the given remote members.
     */
    public void muteUser(List<String> accountIds, boolean mute) {
        if (roomSession.getState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("Channel is not connected, cannot mute/unmute users");
            return;
        }
        SignalingClient client = signalingClient;
        if (client == null) {
            Logger.warn("Signaling client is null, cannot mute/unmute users");
            return;
        }
        // mute selects muteAccounts and otherwise unmuteAccounts, each with the same id list.
        if (mute) {
            client.muteAccounts(accountIds);
        } else {
            client.unmuteAccounts(accountIds);
        }
    }

    public void reportUser(List<String> accountIds) {
        if (roomSession.getState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("Channel is not connected, cannot reportUser");
            return;
        }
        SignalingClient client = signalingClient;
        if (client == null) {
            Logger.warn("Signaling client is null, cannot reportUser");
            return;
        }
        try {
            client.reportAccounts(accountIds);
        } catch (RuntimeException e) {
            Logger.warn(e, "Failed to report user");
        }
    }

    /**
     * Called for CLOSED, and for FAILED when immediate recovery is not possible. It first cancels
     * any recovery timer, then acts according to whether a reconnect is running and what state the
     * channel is in.
     */
    private void handleIceTerminalState(PeerConnection.IceConnectionState state) {
        cancelIceDisconnectedRecovery();

        SignalingClient client = signalingClient;
        if (client == null) {
            Logger.warn("ICE %s unexpectedly but signalingClient is null, skip reconnect.", state);
            return;
        }

        // An ICE failure during a reconnect means that reconnect attempt failed. The peer
        // connection is closed and the client is told to handle the failed reconnect.
        if (client.isReconnecting()) {
            Logger.warn("ICE %s while reconnecting, retrying reconnect.", state);
            closePeerConnection();
            signalingClient.onReconnectFailed();
            return;
        }

        ChannelState channelState = roomSession.getState();
        // Outside JOINED with no reconnect running, for example CLOSED during a leave, nothing is
        // reconnected.
        if (channelState != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.info("ICE %s while channel state is %s, skip reconnect.", state, roomSession.getState());
            return;
        }

        Logger.warn("ICE %s unexpectedly while joined, triggering reconnect.", state);
        // Moves JOINED to JOINING so onConnectSuccess will run the rejoin path and callbacks once
        // ICE reconnects.
        markChannelReconnecting("ICE " + state + " while joined");
        signalingClient.triggerReconnect();
    }

    /**
     * Resets the restart counter when ICE connects, so the next disconnect gets the full attempt
     * budget.
     */
    private void onIceConnected() {
        cancelIceDisconnectedRecovery();
        synchronized (iceRecoveryLock) {
            iceRestartAttempts = 0;
            isIceRecoveryInProgress = false;
        }
    }

    /**
     * For FAILED there is no grace period: the timeout handler runs now. A false return lets the
     * caller fall back to the terminal handling.
     */
    private boolean startIceRecoveryImmediately() {
        cancelIceDisconnectedRecovery();
        if (!shouldRecoverDisconnectedIce()) {
            return false;
        }
        onIceDisconnectedRecoveryTimeout();
        return true;
    }

    /**
     * Does nothing while a check is pending, so repeated DISCONNECTED events do not push the
     * deadline back. Example: with a 3000 ms grace period, events at 0 and 1000 ms still lead to
     * one check at 3000 ms.
     */
    private void scheduleIceDisconnectedRecovery(long delayMs) {
        synchronized (iceRecoveryLock) {
            if (iceDisconnectedRecoveryFuture != null && !iceDisconnectedRecoveryFuture.isDone()) {
                return;
            }
            iceDisconnectedRecoveryFuture = NetworkExecutor.schedule(
                    this::onIceDisconnectedRecoveryTimeout,
                    delayMs,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    /**
     * cancel(false) does not interrupt a handler that is already running. The in-progress flag is
     * cleared along with the timer.
     */
    private void cancelIceDisconnectedRecovery() {
        synchronized (iceRecoveryLock) {
            if (iceDisconnectedRecoveryFuture != null) {
                iceDisconnectedRecoveryFuture.cancel(false);
                iceDisconnectedRecoveryFuture = null;
            }
            isIceRecoveryInProgress = false;
        }
    }

    /**
     * Clears the future first, so the scheduling call at the end can arm the next check. Example
     * with a maximum of 3: the first three timeouts restart ICE as attempts 1/3 to 3/3, and the
     * fourth finds the count exhausted and starts a full reconnect.
     */
    private void onIceDisconnectedRecoveryTimeout() {
        synchronized (iceRecoveryLock) {
            iceDisconnectedRecoveryFuture = null;
        }

        if (!shouldRecoverDisconnectedIce()) {
            return;
        }

        isIceRecoveryInProgress = true;
        webRTCEngine.recordSpeakingEvent();
        VodkaNetConfigs netConfigs = getCurrentIceNetConfigs();
        int maxRestartAttempts = netConfigs.getAudioIceMaxRestartAttempts();
        int attempt;
        boolean exhausted;
        synchronized (iceRecoveryLock) {
            if (iceRestartAttempts >= maxRestartAttempts) {
                attempt = iceRestartAttempts;
                exhausted = true;
            } else {
                iceRestartAttempts++;
                attempt = iceRestartAttempts;
                exhausted = false;
            }
        }
        if (exhausted) {
            triggerReconnectAfterIceRestartFailure("ICE restart attempts exhausted");
            return;
        }

        Logger.warn("ICE still not connected after grace period, state=%s, starting ICE restart attempt %d/%d",
                latestIceConnectionState, attempt, maxRestartAttempts);
        webRTCEngine.restartIce();
        // After each restart a follow-up check is armed. An ICE CONNECTED event cancels it, and
        // otherwise it fires and tries the next attempt.
        scheduleIceDisconnectedRecovery(netConfigs.getAudioIceRestartRecoveryTimeoutMs());
    }

    /**
     * Keeps the attempt count and retries after the configured failure delay. The flag is set back
     * to true after cancelIceDisconnectedRecovery has cleared it.
     */
    private void handleIceRestartFailure(String reason) {
        Logger.warn("ICE restart failed: %s", StringUtils.nullToEmpty(reason));
        cancelIceDisconnectedRecovery();
        isIceRecoveryInProgress = true;
        scheduleIceDisconnectedRecovery(getCurrentIceNetConfigs().getAudioIceRestartFailureRetryDelayMs());
    }

    /**
     * Ends the ICE-restart cycle and starts a full reconnect: the flag is cleared, the state moves
     * to JOINING, and the peer connection is closed before the client reconnects.
     */
    private void triggerReconnectAfterIceRestartFailure(String reason) {
        SignalingClient client = signalingClient;
        if (client == null) {
            Logger.warn("Cannot fallback to full reconnect because signaling client is null, reason=%s", reason);
            return;
        }

        Logger.warn("Triggering full reconnect, reason=%s", reason);
        isIceRecoveryInProgress = false;
        markChannelReconnecting(reason);
        closePeerConnection();
        client.triggerReconnect();
    }

    /**
     * Recovery runs only when ICE is DISCONNECTED, CHECKING or FAILED; the channel is JOINED or
     * has a join response waiting; a client exists with no reconnect running, because a reconnect
     * owns the peer connection; and an engine exists.
     */
    private boolean shouldRecoverDisconnectedIce() {
        PeerConnection.IceConnectionState state = latestIceConnectionState;
        if (state != PeerConnection.IceConnectionState.DISCONNECTED
                && state != PeerConnection.IceConnectionState.CHECKING
                && state != PeerConnection.IceConnectionState.FAILED) {
            Logger.info("Skip ICE disconnected recovery, current ICE state is %s", state);
            return false;
        }

        ChannelState channelState = roomSession.getState();
        if (channelState != ChannelState.CHANNEL_STATE_JOINED && !roomSession.isReady()) {
            Logger.info("Skip ICE disconnected recovery, channel state is %s, joinedTcpFlag=%s",
                    channelState, roomSession.isReady());
            return false;
        }

        SignalingClient client = signalingClient;
        if (client == null) {
            Logger.warn("Skip ICE disconnected recovery, signaling client is null");
            return false;
        }
        if (client.isReconnecting()) {
            Logger.info("Skip ICE disconnected recovery, reconnect is already running");
            return false;
        }
        if (webRTCEngine == null) {
            Logger.warn("Skip ICE disconnected recovery, WebRTCEngine is null");
            return false;
        }
        return true;
    }

    /**
     * Cancels the recovery timer first so it cannot restart ICE on a closed connection. Only the
     * peer connection is closed, and the rest of the engine stays.
     */
    private void closePeerConnection() {
        cancelIceDisconnectedRecovery();

        WebRTCEngine engine = webRTCEngine;
        if (engine == null) {
            return;
        }
        engine.closePeerConnectionOnly();
    }

    /**
     * Config priority: the login configs adjusted for the current channel env, then the engine's
     * configs, then defaults.
     */
    private VodkaNetConfigs getCurrentIceNetConfigs() {
        if (roomSession.getNetConfigs() != null) {
            return resolveNetConfigsForCurrentChannel();
        }
        if (webRTCEngine != null && webRTCEngine.getNetConfigs() != null) {
            return webRTCEngine.getNetConfigs();
        }
        return new VodkaNetConfigs();
    }

    /**
     * Retries only a first join: JOINING, a client that is not already reconnecting, and a
     * retryable code. Returns whether a reconnect was started.
     */
    private boolean retryInitialJoinFailureIfNeeded(int resultCode, String message) {
        SignalingClient client = signalingClient;
        if (client == null || client.isReconnecting()) {
            return false;
        }
        if (roomSession.getState() != ChannelState.CHANNEL_STATE_JOINING) {
            return false;
        }
        if (!isRetryableInitialJoinFailure(resultCode)) {
            return false;
        }

        Logger.warn("Initial join failed, triggering reconnect. resultCode=%d, message=%s",
                resultCode, StringUtils.nullToEmpty(message));
        closePeerConnection();
        signalingClient.triggerReconnect();
        return true;
    }

    /**
     * Four codes are treated as final: invalid parameter, not initialized, channel full and
     * already connected. Every other code is retried.
     */
    private boolean isRetryableInitialJoinFailure(int resultCode) {
        return resultCode != ErrorCode.INVALID_PARAMETER.getCode()
                && resultCode != ErrorCode.ERROR_NOT_INIT.getCode()
                && resultCode != ErrorCode.JOIN_CHANNEL_FULL.getCode()
                && resultCode != ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode();
    }

    /**
     * Only JOINED is changed. JOINING, IDLE and LEAVING stay as they are, so a leave in progress
     * is not undone.
     */
    private void markChannelReconnecting(String reason) {
        if (roomSession.getState() == ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("[JoinTiming] %s while channel state is JOINED, forcing JOINING", reason);
            roomSession.setState(ChannelState.CHANNEL_STATE_JOINING);
        }
    }

    /**
     * Compares by identity, so a callback installed by a newer join is left in place.
     */
    private void clearChannelCallback(ChannelCallback callback) {
        if (callback != null && roomSession.getCallback() == callback) {
            roomSession.clearCallback();
        }
    }

    private void closeFileLogTree() {
        if (fileLogTree != null) {
            fileLogTree.close();
        }
    }

    private void resetJoinGate() {
        synchronized (joinGateLock) {
            isTcpReadyForJoin = false;
            pendingLocalSdp = null;
        }
    }

    private static boolean isInvalidVolumeGain(float gain) {
        return Float.isNaN(gain)
                || Float.isInfinite(gain)
                || gain < 0f
                || gain > MAX_VOLUME_GAIN;
    }

    // Parallel-join window: WebRTC PC init + SDP in flight; whoever is second to arrive fires sendJoinRoom.
    private void startParallelPeerConnectionInit(SignalingClient ownedClient) {
        // Aborts if another join or a leave replaced the client after this task was queued.
        if (signalingClient != ownedClient) {
            Logger.warn("[JoinTiming] parallel-join: session changed before PC init ran, aborting");
            return;
        }
        ChannelState currentState = roomSession.getState();
        // Proceeds when JOINING, or when the client is reconnecting while the state still says
        // JOINED.
        if (currentState != ChannelState.CHANNEL_STATE_JOINING
                && !(ownedClient.isReconnecting()
                && currentState == ChannelState.CHANNEL_STATE_JOINED)) {
            Logger.warn("[JoinTiming] parallel-join: channel no longer JOINING (state=%s), aborting", currentState);
            return;
        }
        if (webRTCEngine == null) {
            Logger.warn("[JoinTiming] parallel-join: webRTCEngine is null, skip parallel PC init");
            return;
        }
        Logger.debug("[JoinTiming] parallel-join: starting PC init in parallel with TCP");
        // Order matters: the offer needs the peer connection and data channel. Its result arrives
        // later through onLocalSdpSetSuccess or a failure callback.
        webRTCEngine.setSpeakingFlag(ownedClient.isReconnecting());
        webRTCEngine.createPeerConnection();
        webRTCEngine.createDataChannel();
        webRTCEngine.createInitialOffer();
    }

    private VodkaNetConfigs resolveNetConfigsForCurrentChannel() {
        return resolveNetConfigsForChannelEnv(roomSession.getEnvType());
    }

    /**
     * Works on a copy so applying the env type never changes the configs stored at login. The
     * session must hold login configs, which joinRoom's credential check and
     * getCurrentIceNetConfigs's null check provide.
     */
    private VodkaNetConfigs resolveNetConfigsForChannelEnv(ChannelEnvType envType) {
        VodkaNetConfigs netConfigs = roomSession.getNetConfigs().copy();
        netConfigs.applyChannelEnvType(envType);
        return netConfigs;
    }

    /** Like resolveNetConfigsForChannelEnv, but also hands the configs to the engine. */
    private VodkaNetConfigs prepareNetConfigsForChannelEnv(ChannelEnvType envType) {
        VodkaNetConfigs netConfigs = resolveNetConfigsForChannelEnv(envType);
        if (webRTCEngine != null) {
            webRTCEngine.initializePeerConnectionFactory(netConfigs);
        }
        return netConfigs;
    }

    /**
     * Three cases: no client does nothing; a client in reconnect flushes its stats; otherwise a
     * failed connection is reported only while ICE recovery is running.
     */
    private void reportPendingConnectFailureOnLeave(SignalingClient client) {
        if (client == null) {
            return;
        }
        if (client.isReconnecting()) {
            client.reportAndResetStats();
            return;
        }
        if (webRTCEngine != null && isIceRecoveryInProgress) {
            webRTCEngine.reportFailedConnection();
        }
    }

    /**
     * Unified handling of TCP signaling failures.
     * <p>
     * - Without a reconnect request: only log.
     * - Without a signaling client: nothing to reconnect, returns false.
     * - If already reconnecting: leave it to the running reconnect.
     * - Otherwise: close the peer connection and reconnect.
     */
    private boolean handleTcpSignalingError(ErrorCode code, String msg, boolean isReconnect) {
        // A null code becomes INTERNAL_ERROR and a null message becomes empty, so logging never
        // sees nulls.
        ErrorCode errorCode = (code != null) ? code : ErrorCode.INTERNAL_ERROR;
        String safeMsg = StringUtils.nullToEmpty(msg);

        // Returns false only when a reconnect was requested but there is no client to run it.
        // Every other path returns true.
        if (!isReconnect) {
            Logger.warn("TCP signaling failed without reconnect request: code=%s, message=%s", errorCode, safeMsg);
            return true;
        }

        cancelIceDisconnectedRecovery();

        SignalingClient client = signalingClient;
        if (client == null) {
            Logger.warn("TCP signaling failed but signaling client is null: code=%s, message=%s", errorCode, safeMsg);
            return false;
        }

        // Reconnect already in flight: it owns the peer connection, so don't close it or
        // trigger another reconnect here.
        if (client.isReconnecting()) {
            Logger.warn("TCP signaling failed while reconnecting (reconnect already in flight, letting it own the peer connection): code=%s, message=%s",
                    errorCode, safeMsg);
            markChannelReconnecting("TCP signaling failed during reconnect");
            return true;
        }

        // First failure: triggerReconnect.
        Logger.warn("TCP signaling failed, triggering reconnect: code=%s, message=%s", errorCode, safeMsg);
        markChannelReconnecting("TCP signaling failed");
        closePeerConnection();
        client.triggerReconnect();
        return true;
    }

    private void notifyChannelError(ErrorCode code, String message) {
        ErrorCode errorCode = (code != null) ? code : ErrorCode.INTERNAL_ERROR;
        notifyChannelError(errorCode.getCode(), message);
    }

    /**
     * The callback is read when the error is raised and called on the main thread. Without a
     * callback the error is dropped.
     */
    private void notifyChannelError(int errorCode, String message) {
        ChannelCallback callback = roomSession.getCallback();
        if (callback != null) {
            NetworkExecutor.runOnMainThread(() -> callback.onError(errorCode, message));
        }
    }

    /**
     * Runs synchronously on the calling thread, unlike the notify helpers, which post to the main
     * thread.
     */
    private void runCompletion(ResultCallback callback, BaseResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * The engine and client are the ones captured when the reconnect finished. If a leave or a new
     * join replaced either, or the state left JOINED, the result is dropped as stale.
     */
    private void onReconnectMicrophoneRestoreResult(
            WebRTCEngine engine,
            SignalingClient client,
            WebRTCEngine.MicControlResult result
    ) {
        if (webRTCEngine != engine
                || signalingClient != client
                || roomSession.getState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.info("Ignore stale microphone restore result after reconnect");
            return;
        }

        // Success clears the mic pause and tells signaling the mic is on. Failure tells signaling
        // it is off and reports onError with the engine's code, or INTERNAL_ERROR when there is no
        // result.
        if (result != null && result.isSuccess()) {
            isMicrophonePaused = false;
            notifyMicrophoneStateToSignaling(true);
            return;
        }

        notifyMicrophoneStateToSignaling(false);
        notifyChannelError(
                result == null ? ErrorCode.INTERNAL_ERROR.getCode() : result.getCode(),
                "Failed to restore microphone after reconnect: "
                        + (result == null ? "Unknown microphone restore failure" : result.getMessage()));
    }

    private void notifyPauseResumeResult(PauseResumeAction action, BaseResult result) {
        ChannelCallback callback = roomSession.getCallback();
        if (callback != null) {
            NetworkExecutor.runOnMainThread(() -> {
                if (action == PauseResumeAction.PAUSE) {
                    callback.onPaused(result);
                } else {
                    callback.onResumed(result);
                }
            });
        }
    }

    /**
     * Takes configs from the session, then from the engine. With neither, only the log level from
     * the SDK config is printed.
     */
    private String buildSdkRuntimeInfo() {
        VodkaNetConfigs netConfigs = roomSession.getNetConfigs();
        if (netConfigs == null && webRTCEngine != null) {
            netConfigs = webRTCEngine.getNetConfigs();
        }

        StringBuilder info = new StringBuilder();
        info.append("=== Vodka SDK Info ===\n");
        info.append("Mic Enabled: ").append(isMicrophoneEnabled()).append('\n');
        info.append("Speaker On: ").append(isSpeakerphoneOn()).append('\n');
        info.append("Channel ID: ").append(valueOrEmpty(roomSession.getChannelId())).append('\n');
        info.append("SDK Version: ").append(getSdkVersion()).append('\n');
        info.append("PCM Dump Enabled: ").append(isPcmDumpEnable()).append('\n');
        info.append("PCM Dump Exist: ").append(isPcmDumpFilesExist()).append('\n');
        info.append("Voice Server IP: ").append(StringUtils.nullToEmpty(valueOrEmpty(getVoiceServerIp()))).append('\n');
        info.append("Voice Server Port: ").append(getVoiceServerPort()).append('\n');
        info.append("Report Enabled: ").append(roomSession.isReportEnabled()).append('\n');
        if (netConfigs != null) {
            info.append("Report Config Enabled: ").append(netConfigs.isReportEnable()).append('\n');
            info.append("Report Address Configured: ")
                    .append(!netConfigs.getReportAddresses().isEmpty()).append('\n');
            info.append("Event Report Enabled: ").append(netConfigs.isEventReportEnable()).append('\n');
            info.append("Event Report Address Configured: ")
                    .append(!netConfigs.getEventReportAddresses().isEmpty()).append('\n');
            info.append("Event Report Interval: ").append(netConfigs.getEventReportInternal()).append(" ms\n");
            info.append("Log Level: ").append(formatVodkaLogLevel(netConfigs.getLogLevel()))
                    .append(" (").append(netConfigs.getLogLevel()).append(")\n");
            info.append("Log File: ").append(netConfigs.getLogName()).append(".log\n");
            info.append("Log Max File MB: ").append(netConfigs.getLogMaxFileMb()).append('\n');
        } else {
            int logLevel = getConfig().getLogLevel();
            info.append("Log Level: ").append(formatVodkaLogLevel(logLevel))
                    .append(" (").append(VodkaLogLevel.Companion.normalize(logLevel)).append(")\n");
        }
        info.append('\n');
        return info.toString();
    }

    /**
     * Any normalized level that matches none of the six names is shown as "Warning".
     */
    private static String formatVodkaLogLevel(int logLevel) {
        int normalized = VodkaLogLevel.Companion.normalize(logLevel);
        if (normalized == VodkaLogLevel.Fatal.getValue()) {
            return "Fatal";
        }
        if (normalized == VodkaLogLevel.Error.getValue()) {
            return "Error";
        }
        if (normalized == VodkaLogLevel.Warning.getValue()) {
            return "Warning";
        }
        if (normalized == VodkaLogLevel.Info.getValue()) {
            return "Info";
        }
        if (normalized == VodkaLogLevel.Debug.getValue()) {
            return "Debug";
        }
        if (normalized == VodkaLogLevel.Verbose.getValue()) {
            return "Verbose";
        }
        return "Warning";
    }

    private static String valueOrEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Send the join_channel message with the local SDP on the network executor.
     */
    private void dispatchJoinRoomMessage(SessionDescription localSdp) {
        // The client and the channel id and type are read when the task runs, so a leave that
        // happens first causes a logged skip instead of a send.
        NetworkExecutor.execute(() -> {
            SignalingClient client = signalingClient;
            if (client == null) {
                Logger.warn("Signaling client is null, cannot send local SDP");
                return;
            }
            client.sendJoinRoom(roomSession.getChannelId(), localSdp, true, roomSession.getChannelType());
        });
    }

    /**
     * Turning the mic off also ends speaking state: the app gets onSpeakingStop and signaling gets
     * a speaking-stop sync with the remote member ids.
     */
    private void notifyMicrophoneStateToSignaling(boolean on) {
        SignalingClient client = signalingClient;
        if (client == null) {
            return;
        }

        try {
            client.sendMicrophoneState(on);
        } catch (RuntimeException e) {
            Logger.warn(e, "Failed to send microphone state");
        }

        if (!on) {
            onSpeakingStop();
            onSignalingSpeakingStop();
        }
    }

    /**
     * Sends the engine's actual speaker state, which onConnectSuccess uses to resync signaling
     * after a reconnect.
     */
    private void notifySpeakerMuteStateToSignaling() {
        SignalingClient client = signalingClient;
        if (client == null || webRTCEngine == null) {
            return;
        }
        try {
            client.sendSpeakerMuteState(webRTCEngine.isSpeakerMuted());
        } catch (RuntimeException e) {
            Logger.warn(e, "Failed to send speaker mute state");
        }
    }

    /**
     * Gives the engine's stats the current member count from roomSession.
     */
    private void syncStatsMemberCount() {
        if (webRTCEngine != null) {
            webRTCEngine.updateMemberCount(roomSession.getMembers().size());
        }
    }

    /**
     * Notify init result callback on the main thread.
     */
    private void notifyInitCallback(InitCallback callback, int errorCode, String message) {
        if (callback == null) {
            return;
        }
        NetworkExecutor.runOnMainThread(() -> callback.onComplete(errorCode, message));
    }

    private boolean isReconnectInProgress() {
        SignalingClient client = signalingClient;
        return client != null && client.isReconnecting();
    }

    // ==================== PeerEventListener ====================

    @Override
    public void onStatusChanged(PeerConnection.IceConnectionState state) {
        // CONNECTED resets recovery and completes the join; COMPLETED only resets recovery; FAILED
        // tries recovery now and otherwise gives up; DISCONNECTED starts a grace timer; CLOSED
        // gives up. Other states are only recorded.
        Logger.debug("WebRTC status changed: %s", state);
        latestIceConnectionState = state;

        if (state == PeerConnection.IceConnectionState.CONNECTED) {
            onIceConnected();
            onConnectSuccess();
        } else if (state == PeerConnection.IceConnectionState.COMPLETED) {
            onIceConnected();
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
            if (!startIceRecoveryImmediately()) {
                cancelIceDisconnectedRecovery();
                handleIceTerminalState(state);
            }
        } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
            Logger.info("ICE DISCONNECTED is transient, schedule recovery watchdog.");
            scheduleIceDisconnectedRecovery(getCurrentIceNetConfigs().getAudioIceDisconnectedGracePeriodMs());
        } else if (state == PeerConnection.IceConnectionState.CLOSED) {
            cancelIceDisconnectedRecovery();
            handleIceTerminalState(state);
        }
    }

    @Override
    public void onSignalingSpeakingStop() {
        SignalingClient client = signalingClient;
        if (client != null) {
            client.syncSpeakingStatus(false, roomSession.getRemoteMemberIds());
        }
    }

    @Override
    public void onSignalingSpeakingStart() {
        SignalingClient client = signalingClient;
        if (client != null) {
            client.syncSpeakingStatus(true, roomSession.getRemoteMemberIds());
        }
    }

    @Override
    public void onLocalSdpCreateFailure(String error) {
        signalingCallback.onFatalError(
                ErrorCode.JOIN_CHANNEL_LOCAL_SDP_CREATE_FAILED,
                "Failed to create local SDP: " + error);
    }

    @Override
    public void onIceRestartSdpSetSuccess(SessionDescription sdp) {
        // An empty restart SDP counts as a restart failure, which schedules another attempt after
        // the failure delay.
        if (sdp == null || TextUtils.isEmpty(sdp.description)) {
            handleIceRestartFailure("ICE restart SDP is empty after set success");
            return;
        }

        // Sent on the network executor. The client is read at run time, and a missing client also
        // counts as a restart failure.
        NetworkExecutor.execute(() -> {
            SignalingClient client = signalingClient;
            if (client == null) {
                handleIceRestartFailure("Signaling client is null when sending ICE restart SDP");
                return;
            }
            client.sendOfferSdp(sdp);
        });
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Null candidates are dropped. Others are handed to the current client.
        if (candidate == null) {
            Logger.warn("Ignore null local ICE candidate");
            return;
        }

        SignalingClient client = signalingClient;
        if (client == null) {
            Logger.warn("Signaling client is null, cannot send ICE candidate");
            return;
        }

        client.addLocalIceCandidate(candidate);
    }

    @Override
    public void onLocalSdpSetFailure(String error) {
        signalingCallback.onFatalError(
                ErrorCode.JOIN_CHANNEL_LOCAL_SDP_SET_FAILED,
                "Failed to set local SDP: " + error);
    }

    @Override
    public void onLocalSdpSetSuccess(SessionDescription sdp) {
        // An empty offer is fatal for the join, like a failure to set it.
        if (sdp == null || TextUtils.isEmpty(sdp.description)) {
            signalingCallback.onFatalError(
                    ErrorCode.JOIN_CHANNEL_LOCAL_SDP_SET_FAILED,
                    "Local SDP is empty after set success");
            return;
        }

        boolean tcpReady;
        // The check and the store happen under one lock. Example: if TCP was ready first, the flag
        // is true and the offer is sent now. If the offer comes first, it is stored and exposed
        // through getPendingLocalSdp for the TCP side.
        synchronized (joinGateLock) {
            tcpReady = isTcpReadyForJoin;
            if (!tcpReady) {
                pendingLocalSdp = sdp;
            }
        }

        if (tcpReady) {
            Logger.debug("[JoinTiming] parallel-join: offer set, TCP was already ready \u2014 sending immediately");
            dispatchJoinRoomMessage(sdp);
        } else {
            Logger.debug("[JoinTiming] parallel-join: offer set, waiting for TCP");
        }
    }

    @Override
    public void onAddRemoteStream(MediaStream stream) {
        // No need to pass to outer layer
    }

    @Override
    public void onRemoveRemoteStream() {
        // No need to handle
    }

    @Override
    public void onSpeakingStart() {
        ChannelCallback callback = roomSession.getCallback();
        if (callback != null) {
            NetworkExecutor.runOnMainThread(callback::onSpeakingStart);
        }
    }

    @Override
    public void onSpeakingStop() {
        ChannelCallback callback = roomSession.getCallback();
        if (callback != null) {
            NetworkExecutor.runOnMainThread(callback::onSpeakingStop);
        }
    }


    /**
     * A join completes only when both a join response is ready and ICE is CONNECTED. An ICE
     * reconnect after a restart, with no pending response, returns here and changes nothing.
     */
    private void onConnectSuccess() {
        Signalingservice.JoinChannelResp joinChannelResp = roomSession.getJoinResponse();
        if (!roomSession.isReady()) {
            return;
        }
        if (joinChannelResp == null) {
            Logger.error("Join TCP flag is set but join response is null");
            // Clears the ready flag before the fatal error so a later ICE CONNECTED event does not
            // run this again.
            roomSession.setReady(false);
            signalingCallback.onFatalError(ErrorCode.JOIN_CHANNEL_FAILED, "Join response is null");
            return;
        }

        Logger.debug("Joined room successfully, channelId: %s, members: %s",
                joinChannelResp.getChannelId(),
                joinChannelResp.getChannelInfo().getAccountIdsList());

        roomSession.setState(ChannelState.CHANNEL_STATE_JOINED);
        {
            VodkaEventReporter reporter = webRTCEngine != null ? webRTCEngine.getEventReporter() : null;
            if (reporter != null) {
                // The elapsed time counts from the start time stamped in joinRoom.
                reporter.reportJoin(joinChannelResp.getChannelId(),
                        0, // no error
                        roomSession.consumeElapsed(SystemClock.elapsedRealtime()));
            }
        }

        if (webRTCEngine != null) {
            boolean reconnect = isReconnectInProgress();
            boolean restoreMicrophone = userMicrophoneEnabled;
            // On reconnect the mic is restored to the user's last choice, with a stale-guarded
            // completion, and the speaker state is sent again. A first join only updates the
            // configs.
            if (reconnect) {
                WebRTCEngine engine = webRTCEngine;
                SignalingClient client = signalingClient;
                VodkaNetConfigs netConfigs = resolveNetConfigsForCurrentChannel();
                WebRTCEngine.MicControlCallback restoreCallback = restoreMicrophone
                        ? result -> onReconnectMicrophoneRestoreResult(engine, client, result)
                        : null;
                engine.updateNetConfigsAndMic(netConfigs, restoreMicrophone, restoreCallback);
            } else {
                webRTCEngine.updateNetConfigs(resolveNetConfigsForCurrentChannel());
            }
            if (reconnect) {
                notifySpeakerMuteStateToSignaling();
            }
        }

        // Cleared so that later ICE CONNECTED events on this session do not repeat the join
        // success.
        roomSession.setReady(false);

        SignalingClient signalingClient = this.signalingClient;
        // Tells the client its reconnect is done once the state is back to JOINED.
        if (signalingClient != null && signalingClient.isReconnecting()) {
            this.signalingClient.onReconnectSucceeded();
        }

        // The callback is captured now. onJoinSuccess and then onMemberListUpdated run on the main
        // thread, for a first join and after a reconnect alike.
        ChannelCallback callback = roomSession.getCallback();
        NetworkExecutor.runOnMainThread(() -> {
            if (callback != null) {
                Logger.debug("[LeaveJoinTiming] join complete");
                callback.onJoinSuccess(
                        joinChannelResp.getChannelId(),
                        joinChannelResp.getChannelInfo().getAccountIdsList());
                callback.onMemberListUpdated(
                        joinChannelResp.getChannelId(),
                        roomSession.buildAccountList(joinChannelResp.getChannelInfo()));
            }
        });
    }

    /**
     * During a reconnect the failure goes to the client's reconnect handling. Otherwise the app
     * gets onConnectFailed, with the callback read on the main thread.
     */
    private void onConnectFailed(int errorCode, String message) {
        SignalingClient client = signalingClient;
        if (client != null && client.isReconnecting()) {
            closePeerConnection();
            signalingClient.onReconnectFailed();
            return;
        }
        NetworkExecutor.runOnMainThread(() -> {
            ChannelCallback callback = roomSession.getCallback();
            if (callback != null) {
                callback.onConnectFailed(errorCode, message);
            }
        });
    }

    /**
     * Applies the server's log level, file name and size limit. The debug tree, when present, gets
     * the same level.
     */
    private void updateFileLogConfig(VodkaNetConfigs netConfigs) {
        if (fileLogTree == null) {
            return;
        }
        int logLevel = VodkaLogLevel.Companion.mapVodkaLogLevelToAndroid(netConfigs.getLogLevel());
        fileLogTree.setLogLevel(logLevel);
        if (debugLogTree != null) {
            debugLogTree.setLogLevel(logLevel);
        }
        fileLogTree.setLogName(netConfigs.getLogName());
        fileLogTree.setMaxFileMb(netConfigs.getLogMaxFileMb());
        Logger.info("File log config: name=%s, max MB=%d, logLevel=%d",
                netConfigs.getLogName(), netConfigs.getLogMaxFileMb(), netConfigs.getLogLevel());
    }

    // ==================== Result Callback Interfaces ====================

    private interface ResultCallback {
        /**
         * Internal completion for mic changes, called through runCompletion on the thread that
         * produced the result.
         */
        void onResult(BaseResult result);
    }

    /**
     * Selects onPaused or onResumed in notifyPauseResumeResult.
     */
    private enum PauseResumeAction {
        PAUSE,
        RESUME
    }

    // ==================== Package accessors (for the signaling and SDP listeners) ====================

    static SignalingClient.SignalingListener getSignalingCallback(VodkaSDK sdk) {
        // The accessors below only forward to private members. Changes made through them follow
        // the same locking rules as the code above.
        return sdk.signalingCallback;
    }

    static ChannelSession getRoomSession(VodkaSDK sdk) {
        return sdk.roomSession;
    }

    static SignalingClient getSignalingClientOf(VodkaSDK sdk) {
        return sdk.signalingClient;
    }

    static WebRTCEngine getWebRTCEngineOf(VodkaSDK sdk) {
        return sdk.webRTCEngine;
    }

    /**
     * Code that changes session state outside this class should hold this lock, as joinRoom and
     * leaveRoom do.
     */
    static Object getJoinLeaveLock(VodkaSDK sdk) {
        return sdk.joinLeaveLock;
    }

    static Object getJoinGateLock(VodkaSDK sdk) {
        return sdk.joinGateLock;
    }

    /**
     * Lets package code set the user's mic choice, which onConnectSuccess reads to restore the mic
     * after a reconnect.
     */
    static void setUserMicrophoneEnabled(VodkaSDK sdk, boolean enabled) {
        sdk.userMicrophoneEnabled = enabled;
    }

    static void setSignalingClient(VodkaSDK sdk, SignalingClient client) {
        sdk.signalingClient = client;
    }

    /**
     * Writes the flag without taking the lock. Callers should hold getJoinGateLock while setting
     * it and checking the pending offer, so neither side misses the other's arrival in
     * onLocalSdpSetSuccess.
     */
    static void setTcpReadyForJoin(VodkaSDK sdk, boolean ready) {
        sdk.isTcpReadyForJoin = ready;
    }

    static SessionDescription getPendingLocalSdp(VodkaSDK sdk) {
        return sdk.pendingLocalSdp;
    }

    /**
     * Same rule as the TCP flag: change it while holding the join gate lock.
     */
    static void setPendingLocalSdp(VodkaSDK sdk, SessionDescription sdp) {
        sdk.pendingLocalSdp = sdp;
    }

    static void invokeSyncStatsMemberCount(VodkaSDK sdk) {
        sdk.syncStatsMemberCount();
    }

    static void invokeCloseFileLogTree(VodkaSDK sdk) {
        sdk.closeFileLogTree();
    }

    static void invokeClearChannelCallback(VodkaSDK sdk, ChannelCallback callback) {
        sdk.clearChannelCallback(callback);
    }

    static void invokeResetJoinGate(VodkaSDK sdk) {
        sdk.resetJoinGate();
    }

    static void invokeClosePeerConnection(VodkaSDK sdk) {
        sdk.closePeerConnection();
    }

    /**
     * Returns whether a reconnect was started for a failed first join.
     */
    static boolean invokeRetryInitialJoinFailureIfNeeded(VodkaSDK sdk, int resultCode, String message) {
        return sdk.retryInitialJoinFailureIfNeeded(resultCode, message);
    }

    static void invokeOnConnectFailed(VodkaSDK sdk, int errorCode, String message) {
        sdk.onConnectFailed(errorCode, message);
    }

    static void invokeCancelIceDisconnectedRecovery(VodkaSDK sdk) {
        sdk.cancelIceDisconnectedRecovery();
    }

    static void invokeTriggerReconnectAfterIceRestartFailure(VodkaSDK sdk, String reason) {
        sdk.triggerReconnectAfterIceRestartFailure(reason);
    }

    /**
     * Returns false only when a reconnect was requested and there is no signaling client to run
     * it.
     */
    static boolean invokeHandleTcpSignalingError(VodkaSDK sdk, ErrorCode code, String msg, boolean isReconnect) {
        return sdk.handleTcpSignalingError(code, msg, isReconnect);
    }

    static void invokeNotifyChannelError(VodkaSDK sdk, ErrorCode code, String message) {
        sdk.notifyChannelError(code, message);
    }

    static void invokeHandleIceRestartFailure(VodkaSDK sdk, String reason) {
        sdk.handleIceRestartFailure(reason);
    }

    /**
     * Passes the client the caller owns, so a join replaced in the meantime aborts.
     */
    static void invokeStartParallelPeerConnectionInit(VodkaSDK sdk, SignalingClient client) {
        sdk.startParallelPeerConnectionInit(client);
    }

    static void invokeDispatchJoinRoomMessage(VodkaSDK sdk, SessionDescription localSdp) {
        sdk.dispatchJoinRoomMessage(localSdp);
    }

}
