/*
 * Keeps one encrypted TCP signaling connection alive for a voice channel. connectToServer opens
 * the socket, tcpInit sends the encrypted token in an INIT frame, a daemon listen thread reads
 * frames, and a scheduler sends heartbeats and watches for replies. Each frame is one protocol
 * byte; non-heartbeat frames add a 4-byte length and an encrypted body that decodes to a
 * MessageNotify, which is routed by cmd to handlers that call SignalingListener. Lost connections
 * start a jittered reconnect cycle that rebuilds the socket, scheduler and listen thread. The
 * one-way terminated flag stops all of this after leaveRoom, terminate or an account notice.
 */
package app.signaling;

import android.os.SystemClock;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import logging.Logger;

import app.rtc.util.CodecUtils;
import app.rtc.util.NetworkExecutor;
import app.rtc.util.SdpCompression;
import app.rtc.util.SdpMunger;
import app.rtc.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import protocommon.Common;

import prototcp.Account;
import prototcp.Signalingservice;

/**
 * Client for the TCP signaling server.
 */
public class SignalingClient {

    // TCP Configuration
    private int retryLimit = RETRY_UNLIMITED;
    /**
     * Base delay for the next reconnect attempt. onReconnectFailed raises it by 1000 ms per
     * failure up to maxRetryDelayMs, and onReconnectSucceeded restores the configured value. The
     * constructor's applyConfigs call replaces all of these initializers.
     */
    private int retryDelayMs = 1000;
    private int maxRetryDelayMs = 10000;
    /**
     * Used three ways: as the socket connect timeout, as the socket read timeout (so the listen
     * loop wakes regularly to check the join timeout), and as the silence limit that
     * checkHeartbeatTimeout compares against.
     */
    private int connectTimeoutMs = 5000;
    /**
     * Fixed delay between heartbeat frames. The first heartbeat goes out with zero initial delay
     * as soon as tcpInit starts the heartbeat task.
     */
    private int heartbeatIntervalMs = 3000;
    /**
     * Attempt number within the current reconnect cycle. triggerReconnect resets it to 0 and
     * onReconnectAttempt increments it before each try, so the first try logs and reports 1.
     */
    private int reconnectAttempt;

    // TCP Resources
    private Socket socket;
    /**
     * Written only through writeFrame under writeLock, so heartbeat frames from the scheduler and
     * signaling frames from NetworkExecutor never interleave their bytes.
     */
    private DataOutputStream outputStream;
    /**
     * Read only by the listen thread. Its identity, together with socket's, is how a running
     * listen loop tells whether it still owns the current connection.
     */
    private DataInputStream inputStream;

    // TCP Tasks
    private ScheduledFuture heartbeatTask;
    /**
     * Guarded by taskLock. At most one pending reconnect attempt exists at a time, because
     * scheduleReconnect refuses to queue a second one while this one is not done.
     */
    private ScheduledFuture reconnectTask;
    /**
     * One-shot check, cancelled and rescheduled every time a frame arrives, so it only fires after
     * connectTimeoutMs of silence.
     */
    private ScheduledFuture heartbeatCheckTask;

    /**
     * Runs the heartbeat, heartbeat-check and reconnect tasks. cancelAllTasks shuts it down and
     * nulls it, and connectToServer builds a fresh one, because a shut-down executor cannot take
     * new tasks.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Wall-clock time of the last received frame, set by resetHeartbeatTimer and compared against
     * System.currentTimeMillis by checkHeartbeatTimeout.
     */
    private long lastHeartbeatMs = 0;
    /**
     * Start of the interval reported as the connect duration in stats. 0 means unset, which
     * markConnectedIfUnset and reportAndResetStats both test for.
     */
    private volatile long connectedAtMs;
    /**
     * Failures counted before the connection reaches READY. It is reported with the login stats
     * and then zeroed.
     */
    private volatile int failCount;

    private final String logTag = "SignalingClient";

    /**
     * Sentinel retry limit. applyConfigs always assigns it, and it is passed unchanged into each
     * ReconnectResult.
     */
    private static final int RETRY_UNLIMITED = -1;

    /**
     * True from triggerReconnect until onReconnectSucceeded, markTerminal, or a failure to
     * schedule an attempt. The compareAndSet in triggerReconnect lets only one reconnect cycle
     * start at a time.
     */
    private final AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * One-way switch: the only write is compareAndSet(false, true). Once set, every entry point
     * refuses to connect, send or reconnect for the life of this instance.
     */
    private final AtomicBoolean terminated = new AtomicBoolean(false);
    /**
     * Holds the thread that currently owns the read side. Older threads are interrupted, and they
     * only clear this reference if it still points to themselves.
     */
    private final AtomicReference<Thread> listenThread = new AtomicReference<>();
    /**
     * Serializes whole frames in writeFrame. Without it, the protocol byte, length and body of two
     * concurrent writes could interleave.
     */
    private final Object writeLock = new Object();
    /**
     * Guards reconnectTask, so checking, scheduling, clearing and cancelling it happen atomically
     * with respect to each other.
     */
    private final Object taskLock = new Object();

    private final String token;
    private final String channelId;
    private final String serverIp;
    private final int serverPort;
    private final VodkaNetConfigs configs;
    private final SignalingListener listener;
    private final VodkaEventReporter statsListener;
    private final byte[] encryptedToken; // Pre-encrypted token for reconnect reuse

    /**
     * Volatile because the listen thread, scheduler threads and callers all read it without a
     * lock. Writes go through setState, except closeConnection, which assigns DISCONNECTED
     * directly.
     */
    private volatile SignalingState state = SignalingState.DISCONNECTED;
    /**
     * Set when the join answer already carries a candidate or when any trickle message arrives.
     * The listen loop's 10 s join timeout fires only while this is false.
     */
    private volatile boolean remoteIceReceived = false;

    /**
     * Local ICE candidates held back until the join succeeds. It is capped at 128 entries by
     * addLocalIceCandidate and drained by flushIceCache.
     */
    private final List<IceCandidate> iceCache = new ArrayList<>();

    private final Object iceCacheLock = new Object();

    /**
     * joinResponseReceived, answerHasCandidate and firstIceReceived only feed the [JoinTiming] log
     * lines; firstIceReceived makes the first-candidate event log once per join. resetJoinState
     * clears them on each connect.
     */
    private boolean joinResponseReceived = false;
    /**
     * Elapsed-realtime millisecond timestamp of the join request. The listen loop measures the
     * join timeout from here while the state is in-room.
     */
    private long joinStartMs;
    private boolean answerHasCandidate = false;
    private boolean firstIceReceived = false;

    /**
     * Registered in the constructor to run closeConnection at JVM exit. The first closeConnection
     * removes it, so it exists at most once per instance.
     */
    private Thread shutdownHook;

    private static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Routes every change through SignalingState.transition, so the stored value is whatever that
     * method returns for the current and requested states. The method is synchronized, which
     * serializes concurrent updates.
     */
    private synchronized void setState(SignalingState newState) {
        state = SignalingState.transition(state, newState);
    }

    /**
     * Clears only the per-join timing flags. connectToServer resets remoteIceReceived and the ICE
     * cache separately right after calling this.
     */
    private void resetJoinState() {
        joinResponseReceived = false;
        firstIceReceived = false;
        answerHasCandidate = false;
        joinStartMs = 0L;
    }

    /**
     * Falls back to System.nanoTime converted to milliseconds if the Android clock call throws.
     * The two sources do not share a zero point, so readings from one cannot be compared with the
     * other.
     */
    private static long elapsedRealtimeMs() {
        try {
            return SystemClock.elapsedRealtime();
        } catch (RuntimeException e) {
            return System.nanoTime() / 1000000L;
        }
    }

    /**
     * Tears down one connection: it cancels both heartbeat tasks, interrupts the listen thread,
     * then closes the streams and socket. Each resource is null-checked and nulled after closing,
     * so repeated calls find nothing left to close. Scheduler and reconnect tasks are left to
     * cancelAllTasks.
     */
    private void closeConnection() {

        Logger.withTag(logTag).d("Tcp Closing connection...");
        // Assigned directly rather than through setState, so DISCONNECTED is stored whatever
        // transition would have returned.
        state = SignalingState.DISCONNECTED;

        // Stop heartbeat task
        if (heartbeatTask != null) {
            // cancel(true) also interrupts a heartbeat that is mid-run; heartbeatTick and
            // sendHeartbeat check the interrupt flag before writing.
            heartbeatTask.cancel(true);
            heartbeatTask = null;
        }

        if (heartbeatCheckTask != null) {
            heartbeatCheckTask.cancel(true);
            heartbeatCheckTask = null;
        }

        // When closeConnection runs on the listen thread itself (the join-timeout path),
        // interruptListenThread only clears the reference and does not interrupt the caller.
        interruptListenThread();

        try {
            // Nulling inputStream right after closing makes isCurrentStream fail for any loop
            // still reading, so the resulting read exception is treated as a stale disconnect.
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (IOException e) {
            Logger.withTag(logTag).w("Error closing inputStream: %s", describeError(e));
        }

        // Close output stream
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            Logger.withTag(logTag).w("Error closing outputStream: %s", describeError(e));
        }

        // Close socket
        try {
            // The socket may already be closed here, because closing a socket's stream in Java
            // closes the socket as well.
            if (socket != null && !socket.isClosed()) {
                socket.close();
                Logger.withTag(logTag).d("Socket connection closed");
            }
            socket = null;
        } catch (IOException e) {
            String msg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Unknown error";
            Logger.withTag(logTag).e("closeConnection failed: %s", describeError(e));
            // Reported with shouldRetry false, since the connection is being torn down anyway.
            listener.onSignalingError(ErrorCode.TCP_ClOSE_FAILED, msg, false);
        }

        try {
            // removeShutdownHook throws IllegalStateException once the JVM is shutting down. That
            // includes the case where this code is running inside the hook itself, so the
            // exception is swallowed.
            if (shutdownHook != null) {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                shutdownHook = null;
            }
        } catch (IllegalStateException ignored) {

        }

    }

    /**
     * Posts teardown to the main thread, where notifyClosed closes the connection before telling
     * the listener.
     */
    private void closeAsync() {
        NetworkExecutor.runOnMainThread(this::notifyClosed);
    }


    /**
     * Teardown order matters here: closeConnection finishes before onDisconnected fires, so the
     * listener never sees a live socket after the callback.
     */
    private void notifyClosed() {
        closeConnection();
        listener.onDisconnected(SignalingClient.this);
    }

    /**
     * Handles an ACCOUNT-protocol notice, which always ends the client for good. It marks the
     * client terminal, tears everything down synchronously on the listen thread, maps cmd to an
     * error code, and reports through onAccountKicked. The listen loop then exits on its next
     * condition check because terminated is set.
     */
    private void handleAccountNotify(Common.MessageNotify notify) {
        if (notify == null) {
            return;
        }

        Logger.debug("Received ACCOUNT protocol message: %s", notify.getProtocol());

        // Tag current connection as terminally disconnected first.
        // This ensures socket close exceptions are not mistaken as reconnectable failures.
        markTerminal("account protocol");

        // Tear down connection/tasks synchronously so stale read exceptions
        // won't trigger reconnect.
        cancelAllTasks();
        closeConnection();

        // Parse cmd to get account event details
        Account.EAccount.Proto eventProto = Account.EAccount.Proto.forNumber(notify.getCmd());
        // The enum name is kept only for cmd values outside 1 to 5. Those cases leave eventDesc
        // untouched, and the name falls back to "Unknown command" when forNumber returns null.
        String eventDesc = (eventProto != null) ? eventProto.name() : "Unknown command";
        int errorCode;
        // cmd values 1 to 5 map to dedicated ErrorCode values. Any other cmd is passed through as
        // the raw error code, so cmd 9 reaches the listener as errorCode 9.
        switch (notify.getCmd()) {
            case 1:
                errorCode = ErrorCode.ACCOUNT_MULTI_LOGIN.getCode();
                eventDesc = "Account multi login";
                break;
            case 2:
                errorCode = ErrorCode.ACCOUNT_INVALID_CLIENT.getCode();
                eventDesc = "Invalid client version";
                break;
            case 3:
                errorCode = ErrorCode.ACCOUNT_IN_BLACKLIST.getCode();
                eventDesc = "Account is in blacklist";
                break;
            case 4:
                errorCode = ErrorCode.ACCOUNT_LEVEL_UP.getCode();
                eventDesc = "Account level up";
                break;
            case 5:
                errorCode = ErrorCode.ACCOUNT_ROLE_CHANGED.getCode();
                eventDesc = "Account role changed";
                break;
            default:
                errorCode = notify.getCmd();
                break;
        }

        // Notify listener about the account term event (e.g., kicked out)
        listener.onAccountKicked(SignalingClient.this, errorCode, eventDesc);
    }


    /**
     * Logs only on the first call, when compareAndSet wins, but clears reconnecting on every call.
     * That stops a reconnect cycle that is already running.
     */
    private void markTerminal(String reason) {
        if (terminated.compareAndSet(false, true) && isDebugLogging()) {
            Logger.withTag(logTag).d("Terminal disconnect: %s", StringUtils.redact(reason));
        }
        reconnecting.set(false);
    }

    /**
     * shutdownNow drops queued tasks and interrupts running ones; the returned list only feeds the
     * log count. The executor cannot be reused afterwards, so the field is nulled and
     * connectToServer creates a new one.
     */
    public void cancelAllTasks() {

        if (scheduler != null && !scheduler.isShutdown()) {
            List<Runnable> pendingTasks = scheduler.shutdownNow();
            Logger.withTag(logTag).w("Cancelled %d pending tasks.", pendingTasks.size());
        }

        this.scheduler = null;
        this.heartbeatTask = null;
        this.heartbeatCheckTask = null;

        cancelReconnectTask();
    }

    /**
     * Swaps the field to null under taskLock before cancelling. cancel(false) leaves an attempt
     * that is already running uninterrupted.
     */
    private void cancelReconnectTask() {
        synchronized (taskLock) {
            ScheduledFuture task = this.reconnectTask;
            this.reconnectTask = null;
            if (task != null && !task.isDone()) {
                task.cancel(false);
            }
        }
    }

    /**
     * token, channelId and the address are assigned first because preEncryptToken reads
     * this.token. applyConfigs then overrides the field initializers with values from configs.
     */
    public SignalingClient(String ip, int port, String token, VodkaNetConfigs configs,
                           SignalingListener listener, String channelId, VodkaEventReporter statsListener) {
        this.token = token;
        this.serverIp = ip;
        this.serverPort = port;
        this.configs = configs;
        this.channelId = channelId;
        this.statsListener = statsListener;
        // Encrypted once here, so reconnects reuse the same bytes. null means tcpInit encrypts on
        // each call instead.
        this.encryptedToken = this.preEncryptToken();
        this.applyConfigs(this.configs);
        this.listener = listener;

        try {
            // The hook calls closeConnection only. It does not mark the client terminal or cancel
            // the scheduler.
            this.shutdownHook = new Thread(SignalingClient.this::closeConnection);
            Runtime.getRuntime().addShutdownHook(this.shutdownHook);
        } catch (RuntimeException e) {
            Logger.withTag(logTag).w(e, "Failed to add shutdown hook");
            this.shutdownHook = null;
        }
    }

    /**
     * Returns null for a null or empty token and for any encryption failure. Both cases are
     * handled by tcpInit's fallback path.
     */
    private byte[] preEncryptToken() {
        try {
            return isNullOrEmpty(this.token) ? null : CodecUtils.encrypt(this.token.getBytes("UTF-8"));
        } catch (Exception e) {
            Logger.withTag(logTag).w(e, "Failed to pre-encrypt token; will encrypt at tcpInit");
            return null;
        }
    }

    /**
     * Copies the TCP timing values from the config. configuredRetries is read only for the log
     * line.
     */
    private void applyConfigs(VodkaNetConfigs config) {

        int configuredRetries = config.getTcpRetries();

        this.retryDelayMs = config.getTcpRetryDelayMs();
        this.maxRetryDelayMs = config.getTcpMaxRetryDelayMs();
        this.connectTimeoutMs = config.getTcpTimeout();
        this.heartbeatIntervalMs = config.getTcpHeartbeatInternal();
        // Always unlimited: reconnect attempts never stop on a count, only on terminated or a
        // scheduling failure.
        this.retryLimit = RETRY_UNLIMITED;

        Logger.withTag(logTag).d(
                "SignalingClient: configuredRetries=%d, retryLimit=unlimited, retryDelayMs=%d, maxRetryDelayMs=%d, connectTimeoutMs=%d, heartbeatIntervalMs=%d",
                configuredRetries, retryDelayMs, maxRetryDelayMs, connectTimeoutMs, heartbeatIntervalMs
        );
    }

    /**
     * An older live listen thread is interrupted rather than joined. It is also stopped by its own
     * loop check once socket or inputStream no longer match what it captured.
     */
    private void startListenThread() {
        Thread previous = listenThread.get();
        if (previous != null && previous.isAlive()) {
            Logger.withTag(logTag).w("Replacing active TCP listen thread");
            previous.interrupt();
        }

        // Daemon, so a blocked read does not keep the JVM alive.
        Thread current = new Thread(this::runListenLoop, "VodkaTcpListen");
        current.setDaemon(true);
        listenThread.set(current);
        current.start();
    }

    /**
     * Catches Throwable so even Errors are reported as TCP_MESSAGE_RECEIVE_FAILED with shouldRetry
     * true, unless the client was already terminated. The finally block releases the listenThread
     * slot only if this thread still holds it.
     */
    private void runListenLoop() {
        try {
            listenForMessages();
        } catch (Throwable t) {
            Logger.withTag(logTag).e(t, "listenTcp- Unrecoverable failure on TCP listen thread");
            if (!terminated.get()) {
                listener.onSignalingError(
                        ErrorCode.TCP_MESSAGE_RECEIVE_FAILED,
                        "Unrecoverable failure on TCP listen thread, " + describeError(t),
                        true
                );
            }
        } finally {
            clearListenThread();
        }
    }

    /**
     * getAndSet(null) detaches the thread first, so a concurrent startListenThread never sees and
     * interrupts it a second time.
     */
    private void interruptListenThread() {
        Thread current = listenThread.getAndSet(null);
        if (current != null && current != Thread.currentThread()) {
            current.interrupt();
        }
    }

    /**
     * compareAndSet leaves a newer thread's reference in place when an old loop exits late.
     */
    private void clearListenThread() {
        listenThread.compareAndSet(Thread.currentThread(), null);
    }

    /**
     * Reference comparison: it is true only if neither field has been nulled by closeConnection or
     * replaced by a reconnect since the loop captured them.
     */
    private boolean isCurrentStream(Socket expectedSocket, DataInputStream expectedInput) {
        return expectedSocket == socket && expectedInput == inputStream;
    }

    /**
     * A read failure counts as a real disconnect only if all three checks pass: not terminated,
     * still the current stream, and state.isActive(). Otherwise it belongs to a connection this
     * client already dropped.
     */
    private boolean isActiveStream(Socket expectedSocket, DataInputStream expectedInput) {
        if (terminated.get()) {
            return false;
        }
        if (!isCurrentStream(expectedSocket, expectedInput)) {
            Logger.withTag(logTag).d("Ignoring stale TCP listener disconnect.");
            return false;
        }
        return state.isActive();
    }

    /**
     * Drops the tick if cancel(true) interrupted the scheduler thread, so no frame is written
     * during teardown.
     */
    private void heartbeatTick() {
        if (Thread.currentThread().isInterrupted()) {
            Logger.withTag(logTag).w("Heartbeat task interrupted. Exiting...");
            return;
        }
        sendHeartbeat();
    }

    /**
     * Called by the listen loop when the server side ends or the connection fails. Failures before
     * READY add to failCount. A failure during a reconnect cycle counts as a failed attempt;
     * otherwise it starts a new cycle.
     */
    private void onReadDisconnect() {
        if (terminated.get()) {
            Logger.withTag(logTag).d("Ignoring read-side disconnect after terminal disconnect.");
            return;
        }
        // Counts only failures that happen before READY. A connection that was already up is not
        // counted, because triggerReconnect restarts the stats when it sees READY or later.
        if (!state.isReadyOrLater()) {
            incrementFailCount();
        }
        if (reconnecting.get()) {
            onReconnectFailed();
        } else {
            triggerReconnect();
        }
    }

    /**
     * Runs on the scheduler when a queued reconnect fires. Clearing reconnectTask first means that
     * the cancelReconnectTask call inside reconnectToServer finds nothing to cancel, and that a
     * later failure can queue the next attempt.
     */
    private void onReconnectAttempt(int expectedDelayMs, int expectedBaseDelayMs) {
        synchronized (taskLock) {
            reconnectTask = null;
        }
        if (terminated.get()) {
            reconnecting.set(false);
            Logger.withTag(logTag).d("Reconnect attempt skipped after terminal disconnect.");
            return;
        }
        reconnectAttempt++;
        Logger.withTag(logTag).w(
                "Attempting to reconnect, attempt %d, delay: %d ms, baseDelay: %d ms, retryLimit: unlimited",
                reconnectAttempt,
                expectedDelayMs,
                expectedBaseDelayMs
        );
        reconnectToServer();
    }

    /**
     * Order matters: cancelAllTasks replaces the scheduler and clears pending work,
     * closeConnection drops the old socket so its listen loop sees a stale stream, and only then
     * does connectToServer open a new one.
     */
    private void reconnectToServer() {
        if (terminated.get()) {
            reconnecting.set(false);
            Logger.withTag(logTag).d("reconnectToServer ignored after terminal disconnect.");
            return;
        }
        cancelAllTasks();
        closeConnection();
        connectToServer();
    }

    /**
     * In a reconnect cycle, a join failure counts as one failed attempt. Outside a cycle, it
     * resets the state to DISCONNECTED and starts a new cycle. onJoinFailed fires in both cases.
     */
    private void onJoinFailure(ErrorCode errorCode, String errorMessage) {
        if (terminated.get()) {
            Logger.withTag(logTag).d("Ignoring join flow failure after terminal disconnect.");
            return;
        }
        if (reconnecting.get()) {
            Logger.withTag(logTag).w("Reconnect flow failed during join stage: %s", StringUtils.redact(errorMessage));
            listener.onJoinFailed();
            onReconnectFailed();
        } else {
            Logger.withTag(logTag).w("Initial join flow failed, triggering reconnect. code=%s, message=%s", errorCode, StringUtils.redact(errorMessage));
            listener.onJoinFailed();
            setState(SignalingState.DISCONNECTED);
            triggerReconnect();
        }
    }

    /**
     * A remote candidate is considered present when the answer SDP text contains an "a=candidate:"
     * line.
     */
    private boolean hasAnswerCandidate(Signalingservice.JoinChannelResp resp) {
        return resp != null
                && resp.hasAnswer()
                && resp.getAnswer().getSdp() != null
                && resp.getAnswer().getSdp().contains("a=candidate:");
    }

    /**
     * Parses JoinChannelResp. On ret 0 it rewrites the answer SDP, records timing, moves to JOINED
     * and flushes cached ICE. Any other ret becomes an error BaseResult; ret 2 means channel full,
     * and every other nonzero value means failed.
     */
    private void handleJoinResponse(Common.MessageNotify notify, int ret) throws InvalidProtocolBufferException {
        Signalingservice.JoinChannelResp resp = Signalingservice.JoinChannelResp.parseFrom(notify.getContent());
        if (ret == 0) {
            // The answer is rewritten before hasAnswerCandidate runs, so the candidate check sees
            // the SDP that decompressDescription produced.
            resp = decompressJoinAnswer(resp);
        }

        // Join stats go out here only for failures, with a 0 duration.
        if (statsListener != null && ret != 0) {
            statsListener.reportJoin(resp.getChannelId(), ret, 0L);
        }

        BaseResult result = new BaseResult();

        if (ret == 0) {

            long now = elapsedRealtimeMs();
            joinResponseReceived = true;
            // Chained assignment: an answer that already carries candidates also satisfies the
            // remoteIceReceived condition, so no trickle message is needed to avoid the join
            // timeout.
            answerHasCandidate = remoteIceReceived = hasAnswerCandidate(resp);
            Logger.withTag(logTag).i(
                    "%s event=join_response_received ts_ms=%d answerHasCandidate=%s sdpLength=%d",
                    "[JoinTiming]",
                    now,
                    answerHasCandidate,
                    resp.hasAnswer() ? resp.getAnswer().getSdp().length() : 0
            );

            if(answerHasCandidate && !firstIceReceived) {
                firstIceReceived = true;
                Logger.withTag(logTag).i(
                        "%s event=first_remote_ice_candidate_in_answer ts_ms=%d",
                        "[JoinTiming]",
                        now
                );
            }

            // JOINED is set before the flush. addLocalIceCandidate checks isJoinedOrLater under
            // iceCacheLock, so new candidates go straight out while earlier ones are drained from
            // the cache.
            setState(SignalingState.JOINED);
            flushIceCache();
            Logger.withTag(logTag).d("Joined channel successfully: %s", resp.getChannelId());

        } else if (ret == 2) {
            result = new BaseResult(ErrorCode.JOIN_CHANNEL_FULL.getCode(), "Channel is full.");
        } else {
            result = new BaseResult(ErrorCode.JOIN_CHANNEL_FAILED.getCode(), "Failed to join channel, server ret= " + ret);
        }
        // Always called. On success it carries the default BaseResult; in every case it carries
        // the response, including one whose answer was rewritten by decompressJoinAnswer.
        listener.onJoinResult(result, resp);

    }

    /**
     * remoteIceReceived is set before ret is checked, so an error reply also stops the join
     * timeout. On ret 0, the candidate is rebuilt from TrickleReq and handed to the listener;
     * otherwise the join flow fails.
     */
    private void handleTrickle(Common.MessageNotify notify, int ret) throws InvalidProtocolBufferException {
        remoteIceReceived = true;
        if (ret == 0) {
            if(!firstIceReceived){
                firstIceReceived = true;
                Logger.withTag(logTag).i(
                        "%s event=first_remote_trickle_ice_candidate ts_ms=%d",
                        "[JoinTiming]",
                        SystemClock.elapsedRealtime()
                );
            }
            Signalingservice.TrickleReq resp = Signalingservice.TrickleReq.parseFrom(notify.getContent());
            IceCandidate ice = new IceCandidate(resp.getIceCandidateInit().getSdpMid(), resp.getIceCandidateInit().getSdpMLineIndex(), resp.getIceCandidateInit().getCandidate());
            if (isDebugLogging()) {
                Logger.withTag(logTag).d("Received ICE candidate: %s, sdpMid: %s, sdpMLineIndex: %d", StringUtils.redact(ice.sdp), ice.sdpMid, ice.sdpMLineIndex);
            }
            listener.onRemoteIceCandidate(ice);
        } else {
            Logger.withTag(logTag).e("Received TRICKLE error: %d", ret);
            onJoinFailure(ErrorCode.JOIN_CHANNEL_RECEIVED_TRICKLE_ERROR, "Received TRICKLE error: ret= " + ret);
        }
    }

    /**
     * On success the listener gets a copy whose answer has been rebuilt by decompressUpdateAnswer.
     * On failure only onUpdateSdpFailed fires, with the server ret.
     */
    private void handleUpdateSdpResponse(Common.MessageNotify notify, int ret) throws InvalidProtocolBufferException {
        Signalingservice.UpdateSDPResp resp = Signalingservice.UpdateSDPResp.parseFrom(notify.getContent());
        if (ret == 0) {
            Signalingservice.UpdateSDPResp updateResp = decompressUpdateAnswer(resp);
            Logger.withTag(logTag).d("SDP updated successfully.");
            listener.onSdpUpdated(updateResp);
        } else {
            String errMsg = "UpdateSdp response server error, ret=" + ret + ", escalating to full reconnect";
            Logger.withTag(logTag).w("%s", errMsg);
            listener.onUpdateSdpFailed(ret, errMsg);
        }
    }

    /**
     * Unlike the other handlers, a parse failure here is only logged and is not raised through
     * onSignalingError.
     */
    private void handleReportEdNty(Common.MessageNotify notify) {
        try {
            Signalingservice.ReportedNty nty = Signalingservice.ReportedNty.parseFrom(notify.getContent());
            String reporter = nty.getReporter();
            Logger.withTag(logTag).d("Report ED Nty received: reporter=%s", reporter);
            listener.onReportEd(reporter);
        } catch (InvalidProtocolBufferException e) {
            Logger.withTag(logTag).e("Failed to parse ReportEDNty: %s", describeError(e));
        }
    }

    /**
     * Checks run on the calling thread, and the write is handed to NetworkExecutor. A true return
     * means the message was queued, not delivered; later send failures surface through
     * onSignalingError.
     */
    private boolean sendSignaling(Signalingservice.ESignaling.Proto type, ByteString data) {
        if (type == null) {
            Logger.withTag(logTag).e("Cannot send null proto");
            return false;
        }
        if (terminated.get()) {
            Logger.withTag(logTag).w("Cannot send message after terminal disconnect: %s", type.name());
            return false;
        }
        // Messages are refused before READY, with shouldRetry false; nothing is queued for later.
        if (!state.isReadyOrLater()) {
            String error = "TCP connection is not established. Cannot send message:" + type.name();
            Logger.withTag(logTag).e(error);
            listener.onSignalingError(ErrorCode.TCP_MESSAGE_SEND_FAILED, error, false);
            return false;
        }
        NetworkExecutor.execute(() -> sendSafely(type, data));
        return true;
    }

    /**
     * Runs on NetworkExecutor. terminated is checked again here and in the catch block, because
     * teardown can happen after queueing and the resulting socket errors should stay silent.
     */
    private void sendSafely(Signalingservice.ESignaling.Proto type, ByteString data) {
        if (terminated.get()) {
            return;
        }
        try {
            sendProtoMessage(type, data);
        } catch (Exception e) {
            if (terminated.get()) {
                return;
            }
            String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
            Logger.withTag(logTag).e("Failed to send tcp message, proto = %s, error: %s", type.name(), StringUtils.redact(message));
            listener.onSignalingError(ErrorCode.TCP_MESSAGE_SEND_FAILED, "Failed to send tcp message, proto = " + type.name() + ", error: " + message, true);
        }
    }

    /**
     * Runs connectTimeoutMs after the last received frame. Example: with a 5000 ms timeout and the
     * last frame at t, a check at t+5001 finds a gap over the limit and starts a reconnect. If
     * another frame arrived, this check would already have been cancelled.
     */
    private void checkHeartbeatTimeout() {

        if (terminated.get()) {
            return;
        }

        long timeDiff = System.currentTimeMillis() - lastHeartbeatMs;

        if (timeDiff > connectTimeoutMs) {

            Logger.withTag(logTag)
                    .w("Listen heartbeat timeout detected. %s", lastHeartbeatMs);

            // A timeout before READY also counts as a failed connect in the stats.
            if (!state.isReadyOrLater()) {
                incrementFailCount();
            }

            triggerReconnect();

        }

    }

    /**
     * Called for every received frame, heartbeat or message. It cancels the previous check,
     * records the time, and schedules a new one-shot check.
     */
    private void resetHeartbeatTimer() {

        if (terminated.get()) {
            return;
        }

        if (heartbeatCheckTask != null && !heartbeatCheckTask.isCancelled()) {
            heartbeatCheckTask.cancel(true);
        }

        lastHeartbeatMs = System.currentTimeMillis();

        // lastHeartbeatMs is still updated when the scheduler is gone, but no check is scheduled.
        if (scheduler == null || scheduler.isShutdown()) {
            Logger.withTag(logTag).w("Cannot schedule heartbeat listener check because scheduler is unavailable");
            return;
        }

        try {
            this.heartbeatCheckTask = scheduler.schedule(
                    this::checkHeartbeatTimeout,
                    connectTimeoutMs,
                    TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            Logger.withTag(logTag).e("Failed to schedule heartbeat listener check: %s", describeError(e));
            // Failing to schedule the watchdog is treated as a lost connection.
            if (!terminated.get()) triggerReconnect();
        }
    }

    /**
     * Schedules heartbeatTick with zero initial delay and heartbeatIntervalMs between runs. The
     * server's first reply, read by the listen thread, is what moves the state to READY.
     */
    private void startHeartbeat() {

        if (terminated.get()) {
            Logger.withTag(logTag).d("Heartbeat task skipped after terminal disconnect.");
            return;
        }

        if (this.scheduler == null || this.scheduler.isShutdown()) {
            Logger.withTag(logTag).w("Cannot start heartbeat task because scheduler is unavailable");
            return;
        }

        try {
            heartbeatTask = scheduler.scheduleWithFixedDelay(
                    this::heartbeatTick,
                    0,
                    heartbeatIntervalMs,
                    TimeUnit.MILLISECONDS
            );
        } catch (RuntimeException e) {
            Logger.withTag(logTag).e("Failed to schedule heartbeat task: %s", describeError(e));
            if (!terminated.get()) triggerReconnect();
        }

    }

    private void sendHeartbeat() {
        if (terminated.get()) {
            Logger.withTag(logTag).d("Heartbeat skipped after terminal disconnect.");
            return;
        }
        try {
            // Check if the thread is interrupted before sending
            if (Thread.currentThread().isInterrupted()) {
                Logger.withTag(logTag).w("Heartbeat task interrupted before sending. Exiting...");
                return;
            }

            if (Thread.currentThread().isInterrupted()) {
                Logger.withTag(logTag).w("Heartbeat task interrupted during preparation. Exiting...");
                return;
            }

            // A heartbeat frame is only the protocol byte: a null payload makes writeFrame skip
            // the length and body.
            writeFrame(Common.EProtocol.Proto.HEARTBEAT.getNumber(), null);
            Logger.withTag(logTag).v("Heartbeat sent");
        } catch (IOException | RuntimeException e) {
            Logger.withTag(logTag).e("Failed to send heartbeat: %s", describeError(e));
            // Trigger reconnection when the heartbeat cannot be sent
            if (!terminated.get()) triggerReconnect();
        }
    }

    /**
     * Read under taskLock so the answer matches what scheduleReconnect will see.
     */
    private boolean isReconnectScheduled() {
        synchronized (taskLock) {
            return reconnectTask != null && !reconnectTask.isDone();
        }
    }


    /**
     * Body of the listen thread. It captures socket and inputStream once and keeps reading only
     * while the client is not terminated, they are still current, and the state is active. It
     * enforces a 10 s join timeout, handles heartbeats, and decrypts and dispatches other frames.
     * Each exit path first checks isActiveStream, so only failures on the live connection trigger
     * reconnects.
     */
    private void listenForMessages() {
        Socket currentSocket = socket;
        DataInputStream currentInput = inputStream;
        if (currentSocket == null || currentInput == null) {
            Logger.withTag(logTag).w("listenForTcpMessages skipped: socket or inputStream is null");
            return;
        }

        Logger.debug("listenForTcpMessages, Socket connected: %s", currentSocket.isConnected());
        final String JOIN_TIMEOUT_MESSAGE = "Did not receive remote ICE Candidate in time.";
        final String OFFER_TIMEOUT_MESSAGE = "Did not receive Join response in time.";
        try {
            // Checked once per frame or read timeout. A reconnect that swaps socket or inputStream
            // ends this loop within one read timeout.
            while (!terminated.get() && isCurrentStream(currentSocket, currentInput) && state.isActive()) {
                SignalingState currentState = state;

                if (currentState.isInRoom()) {
                    long now = SystemClock.elapsedRealtime();
                    long waitTooLongMs = now - this.joinStartMs;
                    // Example: a join sent at 1000 ms with no remote ICE by 11001 ms gives a wait
                    // of 10001 ms, which is over 10 * 1000, so the join fails. In-room states with
                    // joinStartMs at 0 measure from zero.
                    if (waitTooLongMs > 10 * 1000 && !this.remoteIceReceived) {
                        Logger.withTag(logTag).d("Waiting for ICE Candidate timeout: %d ms", waitTooLongMs);
                        Logger.withTag(logTag).i(
                                "%s event=join_flow_timeout ts_ms=%d state=%s joinRespReceived=%s answerHasCandidate=%s firstRemoteIceReceived=%s",
                                "[JoinTiming]",
                                SystemClock.elapsedRealtime(),
                                currentState,
                                this.joinResponseReceived,
                                this.answerHasCandidate,
                                this.remoteIceReceived
                        );
                        // Chooses the error by how far the join got: JOINED or later means the
                        // answer arrived but no candidate did; anything earlier means the join
                        // response itself never came.
                        if (currentState.isJoinedOrLater()) { // 已经收到 answer, 尝试等待最多 10s 后 trickle
                            onJoinFailure(ErrorCode.JOIN_CHANNEL_REMOTE_TRICKLE_NOT_RECEIVED, JOIN_TIMEOUT_MESSAGE);
                        } else {
                            onJoinFailure(ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED, OFFER_TIMEOUT_MESSAGE);
                        }
                        // The loop closes its own connection and returns; onJoinFailure has
                        // already started or continued a reconnect.
                        closeConnection();
                        return;
                    }
                }

                int protocol;
                try {
                    // The read times out after connectTimeoutMs because of setSoTimeout, so the
                    // timeout checks above run even when the server is silent.
                    protocol = currentInput.read();
                } catch (SocketTimeoutException e) {
                    continue; // check again for timeout on next loop
                }

                // -1 means the server closed its side. It triggers reconnect logic only for the
                // live stream.
                if (protocol == -1) {
                    Logger.withTag(logTag).w("End of stream reached, server closed connection.");
                    if (isActiveStream(currentSocket, currentInput)) {
                        onReadDisconnect();
                    }
                    return;
                }

                // Heartbeat replies carry no length or body, so the loop goes straight back to
                // reading the next protocol byte.
                if (protocol == Common.EProtocol.Proto.HEARTBEAT.getNumber()) {
                    Logger.withTag(logTag).v("Received heartbeat response.");
                    resetHeartbeatTimer();

                    // The first heartbeat reply moves the state to READY, fires onTcpReady and
                    // reports login stats. Later replies only reset the timer.
                    if (!state.isReadyOrLater()) {
                        if (!terminated.get() && isCurrentStream(currentSocket, currentInput)) {
                            setState(SignalingState.READY);
                            Logger.withTag(logTag).i("%s event=tcp_ready ts_ms=%d", "[JoinTiming]", SystemClock.elapsedRealtime());
                            Logger.withTag(logTag).d("TCP connection established, notifying callback.");
                            listener.onTcpReady();
                            reportConnectStats();
                        } else {
                            Logger.withTag(logTag).d("Ignoring heartbeat from inactive TCP connection.");
                            return;
                        }
                    }
                    continue;
                }

                // DataInputStream reads a 4-byte big-endian length, matching writeInt on the send
                // side.
                int length = currentInput.readInt();
                Logger.withTag(logTag).d("Received message: protocol=%d, length=%d", protocol, length);

                // Lengths outside 1 to 10485760 bytes are logged, and the loop goes on to read the
                // next protocol byte.
                if (length <= 0 || length > 10 * 1024 * 1024) {
                    Logger.withTag(logTag).e("Invalid message length: %d, skipping.", length);
                    continue;
                }

                byte[] data = new byte[length];
                // readFully blocks until all bytes arrive and throws EOFException if the stream
                // ends first.
                currentInput.readFully(data);

                // Checked again after a read that may have blocked for a long time: a reconnect or
                // terminate in the meantime means this data belongs to a dropped connection.
                if (terminated.get() || !isCurrentStream(currentSocket, currentInput)) {
                    Logger.withTag(logTag).d("Ignoring TCP message from inactive connection.");
                    return;
                }

                resetHeartbeatTimer();

                // A decrypt or parse failure lands in the generic Exception handler below, which
                // reports it and ends this loop.
                byte[] temp = CodecUtils.decrypt(data);
                Common.MessageNotify notify = Common.MessageNotify.parseFrom(temp);
                // The protocol byte picks the handler. 11 goes to the account notice, which ends
                // the client; 40 goes to signaling dispatch; anything else is logged with its raw
                // bytes.
                switch (protocol) {
                    case 11:
                        handleAccountNotify(notify);
                        break;
                    case 40:
                        dispatchNotify(notify);
                        break;
                    default:
                        Logger.error("Received unexpected protocol byte: %d", protocol);
                        Logger.error("Received unexpected bytes: %s", Arrays.toString(data));
                        break;
                }
            }

            Logger.debug("listenTcp- Exiting listen loop, state=%s", state);

        } catch (EOFException e) {
            if (!isActiveStream(currentSocket, currentInput)) {
                Logger.withTag(logTag).d("listenTcp- Stream closed due to active disconnect (EOFException).");
                return;
            }
            Logger.error("listenTcp- Unexpected end of stream (readFully): %s", describeError(e));
            onReadDisconnect();
        } catch (IOException e) {
            if (!isActiveStream(currentSocket, currentInput)) {
                Logger.withTag(logTag).d("listenTcp- Stream closed due to active disconnect.");
                return;
            }
            Logger.error("listenTcp- Connection lost: %s", describeError(e));
            onReadDisconnect();
        } catch (Exception e) {
            if (!isActiveStream(currentSocket, currentInput)) {
                Logger.withTag(logTag).d("listenTcp- Exception after active disconnect: %s", describeError(e));
                return;
            }
            Logger.error("listenTcp- Failed to process message: %s", describeError(e));
            listener.onSignalingError(ErrorCode.TCP_MESSAGE_RECEIVE_FAILED, "Failed to process message, " + e.getMessage(), true);
        }
    }

    /**
     * Routes a decoded notify by its cmd field. Simple notices are parsed and forwarded inline,
     * and join, trickle, report and SDP messages go to their handlers. ret is passed along only
     * where it is checked.
     */
    private void dispatchNotify(Common.MessageNotify notify) {
        if (notify == null) return;

        long accountId = notify.getAccountId();
        int protocol = notify.getProtocol();
        int ret = notify.getRet();
        int command = notify.getCmd();
        ByteString data = notify.getContent();

        // Used only for the log line; the switch below works on the raw command number.
        Signalingservice.ESignaling.Proto protocolEnum = Signalingservice.ESignaling.Proto.forNumber(command);
        String commandName = protocolEnum != null ? protocolEnum.name() : "Unknown Command";
        Logger.withTag(logTag).d(
                "Received tcp message:commandName=%s, accountId=%d, protocol=%d, ret=%d, cmd=%d, contentBytes=%d",
                commandName, accountId, protocol, ret, command, data.size()
        );

        try {
            switch (command) {
                case 1:
                    handleJoinResponse(notify, ret);
                    break;
                case 6:
                    handleTrickle(notify, ret);
                    break;
                case 7:
                    // Member, mute and speaking notices ignore ret and forward the parsed account
                    // id and fields.
                    Signalingservice.OtherJoinChannelNty join = Signalingservice.OtherJoinChannelNty.parseFrom(notify.getContent());
                    listener.onMemberJoined(join.getAccountId(), join.getPlatform());
                    break;
                case 8:
                    Signalingservice.OtherLeaveChannelNty leave = Signalingservice.OtherLeaveChannelNty.parseFrom(notify.getContent());
                    int reasonCode = leave.getReason().getNumber();
                    Logger.debug("User %s left the channel, reason code: %d", leave.getAccountId(), reasonCode);
                    listener.onMemberLeft(leave.getAccountId(), reasonCode);
                    break;
                case 18:
                    Signalingservice.OtherMuteNfy mute = Signalingservice.OtherMuteNfy.parseFrom(notify.getContent());
                    listener.onMemberMuted(mute.getAccountId());
                    break;
                case 19:
                    Signalingservice.OtherUnMuteNfy unmute = Signalingservice.OtherUnMuteNfy.parseFrom(notify.getContent());
                    listener.onMemberUnmuted(unmute.getAccountId());
                    break;
                case 9:
                    handleReportEdNty(notify);
                    break;
                case 13:
                    Signalingservice.OtherSyncSpeakingStatusNty otherSyncSpeakingStatus = Signalingservice.OtherSyncSpeakingStatusNty
                            .parseFrom(notify.getContent());
                    Logger.debug("Member %s speaking status changed: isSpeaking=%s",
                            otherSyncSpeakingStatus.getAccountId(), otherSyncSpeakingStatus.getIsSpeaking());
                    listener.onMemberSpeaking(otherSyncSpeakingStatus.getAccountId(), otherSyncSpeakingStatus.getIsSpeaking());
                    break;
                case 14:
                    handleUpdateSdpResponse(notify, ret);
                    break;
                case 15:
                    // Server-initiated SDP offers are rebuilt by decompressDescription before
                    // reaching the listener.
                    Signalingservice.UpdateSDPReq req = decompressUpdateOffer(Signalingservice.UpdateSDPReq.parseFrom(notify.getContent()));
                    listener.onServerSdpUpdate(req);
                    break;
                default:
                    Logger.info("Unhandled command: %d", command);
                    break;
            }
        } catch (InvalidProtocolBufferException e) {
            Logger.error("Failed to parse message content: %s", describeError(e));
            listener.onSignalingError(ErrorCode.TCP_MESSAGE_PARSE_FAILED, "Failed to parse message content, " + e.getMessage(), true);
        }
    }


    /**
     * Copies and clears the cache under the lock, then sends outside it, so sendIceCandidate never
     * runs while iceCacheLock is held.
     */
    private void flushIceCache() {
        Logger.withTag(logTag).d("Flushing ICE candidate cache (TCP is now ready).");
        List<IceCandidate> snapshot;
        synchronized (iceCacheLock) {
            if (iceCache.isEmpty()) return;
            snapshot = new ArrayList<>(iceCache);
            iceCache.clear();
        }

        for (IceCandidate c : snapshot) {
            sendIceCandidate(c);
        }
    }

    private void incrementFailCount() {
        failCount++;
    }

    /**
     * Debug logging is on when the configured level's value is at or below Debug's value. With
     * null configs it is off.
     */
    private boolean isDebugLogging() {
        return configs != null && configs.getLogLevel() <= VodkaLogLevel.Debug.getValue();
    }

    /**
     * Uses the class simple name plus the redacted message, or just the class name when the
     * message is null.
     */
    private static String describeError(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null) {
            return throwable.getClass().getSimpleName();
        }
        return throwable.getClass().getSimpleName() + ": " + StringUtils.redact(message);
    }

    /**
     * Restarts the stats interval unconditionally; triggerReconnect calls this when a connection
     * that was already ready is lost.
     */
    private void markConnectStart() {
        connectedAtMs = System.currentTimeMillis();
        failCount = 0;
    }

    /**
     * Starts the interval only if none is running, so the repeated calls from connectToServer and
     * tcpInit keep the earliest start.
     */
    private void markConnectedIfUnset() {
        if (connectedAtMs <= 0) {
            connectedAtMs = System.currentTimeMillis();
            failCount = 0;
        }
    }


    /**
     * Example: with connectedAtMs at 0, markConnectedIfUnset sets it to now, and the result is
     * about 0 ms.
     */
    private long connectedDurationMs() {
        // If markConnectStart() wasn't called before this state
        markConnectedIfUnset();
        return System.currentTimeMillis() - connectedAtMs;
    }

    /**
     * Reported with the final flag true at the moment of READY. The interval and fail count are
     * then cleared so the next login report starts fresh.
     */
    private void reportConnectStats() {
        if (statsListener != null) {
            statsListener.reportSignalingLogin(channelId, serverIp, serverPort, connectedDurationMs(), failCount, reconnecting.get(), true);
        }
        connectedAtMs = 0;
        failCount = 0;
    }

    /**
     * Frame layout: one protocol byte, then for a non-empty payload a 4-byte big-endian length and
     * the bytes. Example: a 100-byte payload becomes 1 + 4 + 100 = 105 bytes. With no output
     * stream, the frame is logged and dropped without an exception.
     */
    private void writeFrame(int protocolValue, byte[] payload) throws IOException {
        synchronized (writeLock) {
            DataOutputStream o = outputStream;
            if (o != null) {
                o.writeByte(protocolValue);
                if (payload != null && payload.length > 0) {
                    o.writeInt(payload.length);
                    o.write(payload);
                }
                o.flush();
            } else {
                Logger.withTag(logTag).e("Output stream is null, skip tcp frame: protocol=%d, payloadBytes=%d",
                        protocolValue,
                        payload == null ? 0 : payload.length);
            }
        }
    }

    /**
     * Wraps cmd and payload in ProtoReq, encrypts the serialized bytes, and writes a SIGNALING
     * frame. It runs on the caller's thread; a null payload is sent as empty, and a socket that is
     * not connected makes it return silently.
     */
    private void sendProtoMessage(Signalingservice.ESignaling.Proto protocol, ByteString payloadBytes) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (protocol == null) throw new IllegalArgumentException("proto is null");
        if (payloadBytes == null)
            payloadBytes = ByteString.EMPTY;

        Logger.withTag(logTag).d(
                "sendMessage() called with: proto = [%s], payloadBytes = [%d]",
                protocol.name(), payloadBytes.size()
        );

        // Returns without an error, so callers see success even though nothing was written.
        if (!isSocketConnected()) {
            Logger.withTag(logTag).w("Socket is not connected, cannot send message: %s", protocol.name());
            return;
        }

        Common.ProtoReq pro = Common.ProtoReq
                .newBuilder()
                .setCmd(protocol.getNumber())
                .setData(payloadBytes)
                .build();

        byte[] encryptedPayload = CodecUtils.encrypt(pro.toByteArray());
        writeFrame(Common.EProtocol.Proto.SIGNALING.getNumber(), encryptedPayload);
    }

    /**
     * Sends the local SDP as an UPDATE_SDP offer. Null or empty SDP is skipped before any message
     * is built.
     */
    private void sendUpdateSdp(SessionDescription localDescription, Common.EVoiceService.SDP type) {
        String sdp = localDescription == null
                ? null
                : localDescription.description;
        if (isDebugLogging()) {
            Logger.withTag(logTag).d(
                    "sendUpdateSdp() called with: type = [%s], sdp = [%s]", type,
                    StringUtils.redact(sdp));
        }

        if (isNullOrEmpty(sdp)) {
            Logger.withTag(logTag).w("sendUpdateSdp skipped: SDP is empty");
            return;
        }

        // Compression follows configs.isAudioSdpCompressEnable; this method reads configs without
        // a null check.
        Common.RTCSessionDescription rtcSdp = buildSessionDescription(type, sdp, configs.isAudioSdpCompressEnable());

        Signalingservice.UpdateSDPReq sdpReq = Signalingservice.UpdateSDPReq.newBuilder()
                .setOffer(rtcSdp)
                .build();

        sendSignaling(Signalingservice.ESignaling.Proto.Proto_UPDATE_SDP, sdpReq.toByteString());
    }

    /**
     * Candidates failing isValidCandidate are dropped silently. The candidate's serverUrl travels
     * in the usernameFragment field, with null sent as an empty string.
     */
    private void sendIceCandidate(IceCandidate c) {
        if (!isValidCandidate(c)) return;
        if (isDebugLogging()) {
            Logger.withTag(logTag).d(
                    "Sending ICE candidate: %s, sdpMid: %s, sdpMLineIndex: %d, serverUrl: %s",
                    StringUtils.redact(c.sdp), c.sdpMid, c.sdpMLineIndex, StringUtils.redact(c.serverUrl));
        }
        Common.ICECandidateInit data = Common.ICECandidateInit.newBuilder()
                .setCandidate(c.sdp)
                .setSdpMid(c.sdpMid)
                .setSdpMLineIndex(c.sdpMLineIndex)
                .setUsernameFragment(c.serverUrl == null ? "" : c.serverUrl)
                .build();

        Signalingservice.TrickleReq ice = Signalingservice.TrickleReq.newBuilder()
                .setIceCandidateInit(data)
                .build();

        sendSignaling(Signalingservice.ESignaling.Proto.Proto_TRICKLE, ice.toByteString());
    }

    /**
     * Removes null and empty ids and copies only when something is dropped. Example: ["a", "",
     * "b"] creates a copy at index 1 holding "a", then adds "b", giving ["a", "b"]. A list with no
     * bad entries is returned as the same instance.
     */
    private static List<String> sanitizeIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) return Collections.emptyList();
        if (ids.size() == 1) {
            String only = ids.get(0);
            return only == null || only.isEmpty()
                    ? Collections.<String>emptyList()
                    : Collections.singletonList(only);
        }
        List<String> cleaned = null;
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if (id == null || id.isEmpty()) {
                if (cleaned == null) {
                    cleaned = new ArrayList<>(ids.size());
                    for (int j = 0; j < i; j++) cleaned.add(ids.get(j));
                }
            } else if (cleaned != null) {
                cleaned.add(id);
            }
        }
        return cleaned != null ? cleaned : ids;
    }

    /**
     * All three checks are needed: a Socket reports isConnected true even after it has been
     * closed.
     */
    private boolean isSocketConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * A candidate needs a non-empty sdpMid, a non-negative line index and a non-empty sdp.
     */
    private static boolean isValidCandidate(IceCandidate c) {
        return c != null && !isNullOrEmpty(c.sdpMid) && c.sdpMLineIndex >= 0 && !isNullOrEmpty(c.sdp);
    }

    /**
     * Adds about ±20% jitter, with the upper end capped at maxRetryDelayMs. Example: base 1000
     * gives jitter 200 and a uniform pick in [800, 1200]; base 10000 with a 10000 cap picks in
     * [8000, 10000]. If the cap falls at or below the lower bound, that lower bound is returned as
     * is.
     */
    private int computeRetryDelay(int baseDelay) {
        int jitterRange = Math.max(1, Math.round(baseDelay * 0.2f));
        int min = Math.max(0, baseDelay - jitterRange);
        int max = Math.min(maxRetryDelayMs, baseDelay + jitterRange);
        if (min >= max) return min;
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    public boolean isReconnecting() {
        return reconnecting.get();
    }

    /**
     * Two core threads let a heartbeat write and a watchdog or reconnect task run together.
     * Remove-on-cancel drops each cancelled heartbeat check from the queue instead of letting them
     * pile up.
     */
    private ScheduledExecutorService createScheduler() {
        final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(2);
        pool.setRemoveOnCancelPolicy(true);
        return pool;
    }

    /**
     * Queues one jittered attempt on the current scheduler. A terminated client or a missing
     * scheduler clears reconnecting, which ends the cycle.
     */
    private void scheduleReconnect() {
        if (terminated.get()) {
            reconnecting.set(false);
            Logger.withTag(logTag).d("Reconnect scheduling skipped after terminal disconnect.");
            return;
        }
        if (scheduler == null || scheduler.isShutdown()) {
            Logger.withTag(logTag).w("Scheduler is not available or has been shut down. Cannot schedule reconnection.");
            reconnecting.set(false);
            return;
        }

        int baseDelay = this.retryDelayMs;
        final int expectedDelayMs = computeRetryDelay(baseDelay);
        final int expectedBaseDelayMs = baseDelay;
        // A second failure signal while an attempt is still pending is merged into that attempt,
        // not queued again.
        synchronized (taskLock) {
            if (reconnectTask != null && !reconnectTask.isDone()) {
                Logger.withTag(logTag).d("Reconnect attempt already queued (delay=%d ms), coalescing duplicate signal.",
                        expectedDelayMs);
                return;
            }
            try {
                reconnectTask = scheduler.schedule(
                        () -> onReconnectAttempt(expectedDelayMs, expectedBaseDelayMs),
                        expectedDelayMs, TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) {
                // The cycle ends here: reconnecting is cleared and the error is reported with
                // shouldRetry true.
                Logger.withTag(logTag).e("Failed to schedule reconnect: %s", describeError(e));
                reconnecting.set(false);
                reconnectTask = null;
                listener.onSignalingError(
                        ErrorCode.TCP_RECONNECT_FAIL_AGAIN,
                        "Failed to schedule reconnect: " + e.getClass().getSimpleName(),
                        true
                );
            }
        }
    }

    /**
     * Rebuilds a description from the SDP text returned by SdpCompression.extractSdp and marks it
     * uncompressed. A null description gets type SDP_OFFER, and a null SDP becomes an empty
     * string, since protobuf setters reject null.
     */
    public static Common.RTCSessionDescription decompressDescription(Common.RTCSessionDescription description) {
        String sdp = SdpCompression.extractSdp(description);
        Common.EVoiceService.SDP type = description == null
                ? Common.EVoiceService.SDP.SDP_OFFER
                : description.getType();

        return Common.RTCSessionDescription
                .newBuilder()
                .setType(type)
                .setSdp(sdp == null ? "" : sdp)
                .setSdpIsCompressed(false)
                .build();
    }

    /**
     * Returns the response unchanged when it is null or has no answer; otherwise it returns a copy
     * whose answer was rebuilt by decompressDescription.
     */
    private Signalingservice.JoinChannelResp decompressJoinAnswer(
            Signalingservice.JoinChannelResp response) {
        if (response == null || !response.hasAnswer()) return response;
        return response.toBuilder().setAnswer(decompressDescription(response.getAnswer())).build();
    }

    /**
     * Same pattern for the offer inside a server-initiated UpdateSDPReq.
     */
    private Signalingservice.UpdateSDPReq decompressUpdateOffer(
            Signalingservice.UpdateSDPReq request) {
        if (request == null || !request.hasOffer()) return request;
        return request.toBuilder().setOffer(decompressDescription(request.getOffer())).build();
    }

    /**
     * Same pattern for the answer inside an UpdateSDPResp.
     */
    private Signalingservice.UpdateSDPResp decompressUpdateAnswer(
            Signalingservice.UpdateSDPResp response) {
        if (response == null || !response.hasAnswer()) return response;
        return response.toBuilder().setAnswer(decompressDescription(response.getAnswer())).build();
    }

    /**
     * Delegates entirely to SdpCompression.buildDescription; the flag decides whether compression
     * is requested.
     */
    public static Common.RTCSessionDescription buildSessionDescription(Common.EVoiceService.SDP type, String sdp,
                                                                boolean compressionEnabled) {

        return SdpCompression.buildDescription(type, sdp, compressionEnabled);
    }


    /**
     * Callbacks fire on whichever thread triggers them: the listen thread, scheduler threads,
     * NetworkExecutor, the caller's thread, or the main thread for onDisconnected.
     */
    public interface SignalingListener {

        void onReconnectResult(ReconnectResult result);

        void onReconnecting();

        void onMemberJoined(String accountId, String platform);

        void onJoinResult(BaseResult baseResult, Signalingservice.JoinChannelResp joinChannelResp);

        void onJoinFailed();

        void onUpdateSdpFailed(int ret, String message);

        void onServerSdpUpdate(Signalingservice.UpdateSDPReq request);

        void onFatalError(ErrorCode code, String msg);

        void onMemberLeft(String accountId, int reasonCode);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onDisconnected(SignalingClient client);

        void onSignalingError(ErrorCode code, String msg, boolean shouldRetry);

        void onError(ErrorCode code, String msg);

        void onAccountKicked(SignalingClient client, int errorCode, String message);

        void onReportEd(String reporterId);

        void onMemberUnmuted(String accountId);

        void onMemberSpeaking(String accountId, boolean isSpeaking);

        void onSdpUpdated(Signalingservice.UpdateSDPResp response);

        void onMuted(List<String> accountIds);

        void onTcpReady();

        void onUnmuted(List<String> accountIds);

        void onMemberMuted(String accountId);
    }

    /**
     * Blocks the calling thread for up to connectTimeoutMs while the socket connects. A failed
     * connect is reported as fatal through onFatalError instead of entering the reconnect cycle.
     * On success, tcpInit takes over.
     */
    public void connectToServer() {
        Logger.withTag(logTag).d("connectToSignalingServer called, state=%s", state);

        if (terminated.get()) {
            Logger.withTag(logTag).w("connectToSignalingServer ignored after terminal disconnect.");
            return;
        }

        // A second connect while ready reports JOIN_CHANNEL_ALREADY_CONNECTED through
        // onJoinResult, with a null response.
        if (state.isReadyOrLater()) {
            Logger.withTag(logTag).w("TCP is already connected and ready.");
            BaseResult result = new BaseResult(ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode(),
                    "Signaling service is already connected and ready.");
            listener.onJoinResult(result, null);
            return;
        }

        // Missing address, a non-positive port or an empty token ends the call with onFatalError
        // before anything is opened.
        if (isNullOrEmpty(serverIp) || serverPort <= 0 || isNullOrEmpty(token)) {
            Logger.withTag(logTag).e("Invalid signaling params, ip=%s, port=%d, tokenEmpty=%s", StringUtils.redact(serverIp), serverPort, isNullOrEmpty(token));
            listener.onFatalError(ErrorCode.INVALID_PARAMETER, "Invalid signaling parameters");
            return;
        }

        markConnectedIfUnset();

        // Must run before createScheduler, because cancelAllTasks shuts down and nulls whatever
        // scheduler is present.
        cancelAllTasks();

        this.scheduler = createScheduler();
        resetJoinState();
        // Cleared here because resetJoinState does not touch it; a stale true would disable the
        // join timeout for the new connection.
        remoteIceReceived = false;

        synchronized (iceCacheLock) {
            iceCache.clear();
        }

        setState(SignalingState.CONNECTING);
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(serverIp, serverPort), connectTimeoutMs);
            // The same timeout applied to reads lets the listen loop wake regularly instead of
            // blocking forever.
            socket.setSoTimeout(connectTimeoutMs);
            Logger.withTag(logTag).i("%s event=tcp_socket_connected ts_ms=%d", "[JoinTiming]", SystemClock.elapsedRealtime());
            // terminate may run while connect is blocked; the new socket is closed again rather
            // than used.
            if (terminated.get()) {
                Logger.withTag(logTag).d("TCP connect completed after terminal disconnect, closing socket.");
                closeConnection();
                return;
            }

            outputStream = new DataOutputStream(socket.getOutputStream());
            // Buffered so the single-byte protocol reads do not each go to the socket.
            inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            tcpInit(token);

        } catch (IOException e) {
            if (terminated.get()) {
                Logger.withTag(logTag).d("connectToSignalingServer stopped after terminal disconnect: %s", describeError(e));
                setState(SignalingState.DISCONNECTED);
                return;
            }
            Logger.withTag(logTag).e("connectToSignalingServer failed: %s", describeError(e));
            setState(SignalingState.DISCONNECTED);
            incrementFailCount();
            listener.onFatalError(ErrorCode.TCP_CONNECT_FAILED, "Failed to connect to signaling server");
        }
    }

    /**
     * Authenticates the fresh connection and starts the read and heartbeat sides, in that order.
     * Any failure is reported as fatal and closes the connection.
     */
    public void tcpInit(String token) {
        markConnectedIfUnset();
        if (terminated.get()) {
            Logger.withTag(logTag).d("tcpInit ignored after terminal disconnect.");
            closeConnection();
            return;
        }
        try {
            if (outputStream == null || isNullOrEmpty(token)) {
                throw new IOException("Output stream or token is empty");
            }
            // The bytes pre-encrypted in the constructor are reused, so the token argument is only
            // checked for emptiness unless pre-encryption failed.
            byte[] tokenBytes = encryptedToken != null
                    ? encryptedToken
                    : CodecUtils.encrypt(token.getBytes("UTF-8"));

            writeFrame(Common.EProtocol.Proto.INIT.getNumber(), tokenBytes);
            setState(SignalingState.AUTHENTICATING);


            // The listen thread is started before the heartbeat, so it is already reading when the
            // first heartbeat, sent with zero delay, gets its reply.
            startListenThread();

            startHeartbeat();

        } catch (Exception e) {
            if (terminated.get()) {
                Logger.withTag(logTag).d("tcpInit stopped after terminal disconnect: %s", describeError(e));
                closeConnection();
                return;
            }
            String error = "tcpInit Failed:" + e.getMessage();
            Logger.withTag(logTag).e("%s", StringUtils.redact(error));
            incrementFailCount();
            listener.onFatalError(ErrorCode.SIGNALING_STREAM_INIT_FAILED, error);
            closeConnection();
        }
    }

    /**
     * Sends the join request synchronously on the calling thread through sendProtoMessage, so it
     * skips sendSignaling's readiness check. It sets JOINING and the join start time before
     * sending, which starts the listen loop's join timeout.
     */
    public void sendJoinRoom(String channelId, SessionDescription localSdp, boolean isMicrophoneClosed, ChannelType channelType) {
        if (terminated.get()) {
            Logger.withTag(logTag).w("sendJoinRoomMessage ignored after terminal disconnect.");
            return;
        }
        String sdpStr = localSdp == null ? null : localSdp.description;
        if (isDebugLogging()) {
            // The fmtp line is built only for this debug log.
            String fmtp = SdpMunger.toFmtpParams(SdpMunger.buildOpusParams(configs));
            Logger.withTag(logTag).d(
                    "sendJoinRoomMessage() called with: channelId = [%s], sdp = [%s], isMicrophoneClosed = [%s], channelType = [%s], sdpFmtpLine = [%s]",
                    channelId, StringUtils.redact(sdpStr), isMicrophoneClosed, channelType, fmtp);
        }

        // Empty inputs are reported through onJoinResult with INVALID_PARAMETER, before any state
        // change.
        if (isNullOrEmpty(channelId) || isNullOrEmpty(sdpStr)) {
            BaseResult result = new BaseResult(ErrorCode.INVALID_PARAMETER.getCode(), "Channel ID or local SDP is empty");
            listener.onJoinResult(result, null);
            return;
        }

        // The start time is taken before sending, so the 10 s join timeout also covers the send
        // itself.
        setState(SignalingState.JOINING);
        this.joinStartMs = SystemClock.elapsedRealtime();
        Common.EVoiceService.ChannelType protoChannelType = channelType == ChannelType.SFU
                ? Common.EVoiceService.ChannelType.ChannelType_SFU
                : Common.EVoiceService.ChannelType.ChannelType_MCU;

        Common.RTCSessionDescription rtcSdp = buildSessionDescription(Common.EVoiceService.SDP.SDP_OFFER, sdpStr, this.configs.isAudioSdpCompressEnable());

        Signalingservice.JoinChannelReq req = Signalingservice.JoinChannelReq.newBuilder()
                .setChannelId(channelId)
                .setOffer(rtcSdp)
                .setMicrophoneIsClose(isMicrophoneClosed)
                .setChannelType(protoChannelType)
                .setClientTimestamp((int) (System.currentTimeMillis() / 1000))
                .setInitRemoteSpeakingCount(this.configs.getAudioInitialRemoteSpeakingCount())
                .setMaxRemoteSpeakingCount(this.configs.getAudioMaxRemoteSpeakingCount())
                .build();

        try {
            // If the socket is not connected, sendProtoMessage returns silently, and the success
            // log still runs.
            sendProtoMessage(Signalingservice.ESignaling.Proto.Proto_JOIN_Channel, req.toByteString());
            Logger.withTag(logTag).i("%s event=join_request_sent ts_ms=%d", "[JoinTiming]", joinStartMs);
        } catch (Exception e) {
            Logger.withTag(logTag).e("Failed to send join room request: %s", describeError(e));
            BaseResult result = new BaseResult(ErrorCode.TCP_MESSAGE_SEND_FAILED.getCode(), "Failed to send join room request, " + e.getMessage());
            listener.onJoinResult(result, null);
        }
    }

    /**
     * A null mate list is sent as empty. The raw List is passed to addAllChannelMates as is.
     */
    public void syncSpeakingStatus(boolean isSpeaking, List channelMates) {
        Logger.withTag(logTag).d("syncSpeakingStatus() called with: isSpeaking = [%s]", isSpeaking);

        Signalingservice.SyncSpeakingStatusReq req = Signalingservice.SyncSpeakingStatusReq
                .newBuilder()
                .setIsSpeaking(isSpeaking)
                .addAllChannelMates(channelMates == null ? Collections.emptyList() : channelMates)
                .build();

        sendSignaling(Signalingservice.ESignaling.Proto.Proto_SYNC_SPEAKING_STATUS, req.toByteString());
    }

    public void sendMicrophoneState(boolean isMicrophoneOn) {
        Logger.withTag(logTag).d("sendMicrophoneState() called with: isMicrophoneOn = [%s]", isMicrophoneOn);

        Signalingservice.ChangeMicrophoneStatusReq req = Signalingservice.ChangeMicrophoneStatusReq
                .newBuilder()
                .setIsOpen(isMicrophoneOn)
                .build();

        sendSignaling(Signalingservice.ESignaling.Proto.Proto_CHANGE_MICROPHONE_STATUS, req.toByteString());
    }

    public void sendSpeakerMuteState(boolean isMute) {
        Logger.withTag(logTag).d("sendSpeakerMuteState() called with: isMute = [%s]", isMute);

        Signalingservice.ChangeSpeakerMuteStatusReq req = Signalingservice.ChangeSpeakerMuteStatusReq
                .newBuilder()
                .setIsMute(isMute)
                .build();

        sendSignaling(Signalingservice.ESignaling.Proto.Proto_CHANGE_SPEAKER_MUTE_STATUS, req.toByteString());
    }

    /**
     * Ids are cleaned by sanitizeIds before sending; an empty result still sends a request with no
     * ids.
     */
    public void reportAccounts(List<String> accountIds) {
        List<String> ids = sanitizeIds(accountIds);
        Signalingservice.ChannelReportReq req = Signalingservice.ChannelReportReq.newBuilder()
                .addAllAccountIds(ids)
                .build();

        sendSignaling(Signalingservice.ESignaling.Proto.Proto_REPORT, req.toByteString());
    }

    /**
     * onMuted fires with the cleaned ids as soon as the request is queued, without waiting for the
     * server. false means sendSignaling refused it.
     */
    public boolean muteAccounts(List<String> accountIds) {
        List<String> ids = sanitizeIds(accountIds);
        Signalingservice.ChannelMuteReq req = Signalingservice.ChannelMuteReq.newBuilder()
                .addAllAccountIds(ids).build();

        boolean sent = sendSignaling(Signalingservice.ESignaling.Proto.Proto_MUTE, req.toByteString());
        if (!sent) return false;

        listener.onMuted(ids);
        return true;
    }

    /**
     * Same flow as muteAccounts, with onUnmuted.
     */
    public boolean unmuteAccounts(List<String> accountIds) {
        List<String> ids = sanitizeIds(accountIds);
        Signalingservice.ChannelUnMuteReq req = Signalingservice.ChannelUnMuteReq.newBuilder()
                .addAllAccountIds(ids).build();

        boolean sent = sendSignaling(Signalingservice.ESignaling.Proto.Proto_UNMUTE, req.toByteString());
        if (!sent) return false;

        listener.onUnmuted(ids);
        return true;
    }

    /**
     * Cleaned ids plus the isAll flag go in one SetReceiverReq.
     */
    public void setReceivers(List<String> accountIds, boolean isAll) {
        List<String> ids = sanitizeIds(accountIds);
        Signalingservice.SetReceiverReq req = Signalingservice.SetReceiverReq.newBuilder()
                .addAllAccountIds(ids).setIsAll(isAll).build();

        sendSignaling(Signalingservice.ESignaling.Proto.Proto_SET_RECEIVER, req.toByteString());
    }

    public void sendOfferSdp(SessionDescription localSdp) {
        sendUpdateSdp(localSdp, Common.EVoiceService.SDP.SDP_OFFER);
    }

    /**
     * Sends the local answer in UpdateSDPReq's offer field, typed SDP_ANSWER, under
     * SERVER_UPDATE_SDP.
     */
    public void updateServerSdp(String sdp) {
        if (isDebugLogging()) {
            Logger.withTag(logTag).d("updateServerSdp() called with: sdp = [%s]", StringUtils.redact(sdp));
        }
        if (isNullOrEmpty(sdp)) {
            Logger.withTag(logTag).w("updateServerSdp skipped: SDP is empty");
            return;
        }

        Common.RTCSessionDescription rtcSdp = buildSessionDescription(Common.EVoiceService.SDP.SDP_ANSWER, sdp, this.configs.isAudioSdpCompressEnable());
        Signalingservice.UpdateSDPReq req = Signalingservice.UpdateSDPReq.newBuilder()
                .setOffer(rtcSdp)
                .build();

        sendSignaling(Signalingservice.ESignaling.Proto.Proto_SERVER_UPDATE_SDP, req.toByteString());
    }

    /**
     * Starts a reconnect cycle unless one is already running or the client was terminated.
     */
    public void triggerReconnect() {
        if (terminated.get()) {
            Logger.withTag(logTag).d("Reconnect ignored after terminal disconnect.");
            return;
        }
        // The state is read before the compareAndSet, so it reflects the connection that was lost,
        // not one changed by the reconnect.
        boolean seenJoined = state.isReadyOrLater();
        if (!reconnecting.compareAndSet(false, true)) {
            Logger.withTag(logTag).w("Reconnection is already in progress. Skipping...");
            return;
        }

        // Losing a connection that was ready restarts the stats interval and fail count for the
        // reconnect. Losing one that never reached READY keeps counting from the earlier start.
        if (seenJoined) {
            markConnectStart();
        }
        reconnectAttempt = 0;
        Logger.withTag(logTag).d("Triggering reconnection...");
        // The listener hears about the reconnect before the first attempt is queued, and that
        // attempt fires after a jittered delay, not immediately.
        listener.onReconnecting();
        scheduleReconnect();
    }

    /**
     * Fire-and-forget metrics, dropped with an error callback when not ready.
     */
    public void reportMetrics(float delay, float dropRate, float jitter, float ping) {
        Logger.withTag(logTag).d("reportMetrics() called with: delay = [%s], dropRate = [%s], jitter = [%s], ping = [%s]", delay, dropRate, jitter, ping);

        Signalingservice.ReportMetricsReq req = Signalingservice.ReportMetricsReq.newBuilder()
                .setDelay(delay)
                .setDropRate(dropRate)
                .setJitter(jitter)
                .setPing(ping)
                .build();

        sendSignaling(Signalingservice.ESignaling.Proto.Proto_REPORT_METRICS, req.toByteString());
    }

    /**
     * Reports the TCP-level stats to the stats listener and resets them.
     * Returns true if the stats listener is enabled and the report was made.
     */
    public boolean reportAndResetStats() {
        if (statsListener == null || !statsListener.isEnabled()) return false;
        // With no interval running, the duration is reported as 0. The final flag false separates
        // this periodic report from the one sent at READY.
        long dur = connectedAtMs > 0
                ? (System.currentTimeMillis() - connectedAtMs)
                : 0L;
        statsListener.reportSignalingLogin(
                channelId, serverIp, serverPort,
                dur, failCount, reconnecting.get(), false);
        // Reset TCP stats since last report
        connectedAtMs = 0;
        failCount = 0;
        return true;
    }

    /**
     * Called from outside when a reconnect fully succeeds. It reports the attempt count, ends the
     * cycle, cancels any pending attempt, and resets the backoff base to the configured delay.
     */
    public void onReconnectSucceeded() {
        if (terminated.get()) {
            Logger.withTag(logTag).d("Reconnect success ignored after terminal disconnect.");
            return;
        }
        Logger.withTag(logTag).i("Reconnect successful!");
        ReconnectResult result = new ReconnectResult(reconnectAttempt, retryLimit);
        listener.onReconnectResult(result);
        reconnecting.set(false);
        cancelReconnectTask();
        retryDelayMs = configs.getTcpRetryDelayMs();
    }

    /**
     * Called when an attempt fails. It reports the failure, raises the base delay, and queues the
     * next attempt, unless one is already pending, in which case the signal is merged into it.
     */
    public void onReconnectFailed() {
        if (terminated.get()) {
            reconnecting.set(false);
            Logger.withTag(logTag).d("Reconnect retry ignored after terminal disconnect.");
            return;
        }

        if (isReconnectScheduled()) {
            Logger.withTag(logTag).d("Reconnect again: retry already queued, coalescing duplicate failure signal.");
            return;
        }

        Logger.withTag(logTag).w("Reconnect again, currentRetryCount=%d , will retry...",
                reconnectAttempt);
        ReconnectResult result = new ReconnectResult(reconnectAttempt, retryLimit);
        result.setErrorCode(ErrorCode.TCP_RECONNECT_FAIL_AGAIN);
        listener.onReconnectResult(result);
        // Linear backoff: with a 1000 ms start and 10000 ms cap, successive bases are 2000, 3000
        // and so on up to 10000, each jittered by computeRetryDelay.
        retryDelayMs = Math.min(retryDelayMs + 1000, maxRetryDelayMs);
        scheduleReconnect();
    }

    /**
     * Marks the client terminal and cancels tasks right away, then closes and notifies
     * onDisconnected on the main thread through closeAsync.
     */
    public void leaveRoom() {
        markTerminal("leaveRoom");
        cancelAllTasks();
        closeAsync();
    }

    // Terminates the signaling client and cleans up resources
    public void terminate(String reason) {

        // Same teardown as leaveRoom, except that it closes synchronously and does not call
        // onDisconnected.
        markTerminal(reason);

        cancelAllTasks();

        closeConnection();

    }

    /**
     * Invalid candidates are dropped. Before the join succeeds, candidates are cached, with the
     * oldest evicted once 128 are held; after it, they are sent immediately.
     */
    public void addLocalIceCandidate(IceCandidate candidate) {
        if (!isValidCandidate(candidate)) {
            Logger.withTag(logTag).w("Invalid ICE candidate, skip send");
            return;
        }

        // The state check and the cache insert share iceCacheLock with flushIceCache, so no
        // candidate is cached after the flush has already drained the list.
        synchronized (iceCacheLock) {
            if (!state.isJoinedOrLater()) {
                if (iceCache.size() >= 128) {
                    iceCache.remove(0);
                }
                iceCache.add(candidate);
                Logger.withTag(logTag).d("Caching ICE candidate (Join response not ready). Cache size: %d", iceCache.size());
                return;
            }
        }
        // Send immediately if join response already received
        sendIceCandidate(candidate);
    }
}
