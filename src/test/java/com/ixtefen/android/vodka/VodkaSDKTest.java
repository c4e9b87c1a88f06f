/*
 * Runs the voice SDK end to end under Robolectric. Each test starts VoiceLoginServer and inits the
 * VodkaSDK singleton with a config that points at its MajorLogin path, then logs in and joins
 * rooms through VoiceSignalingServer. Callbacks are observed by polling helpers that keep idling
 * the main looper until a condition holds or 15 seconds pass. Events records every ChannelCallback
 * as a short string so tests can match by prefix. joined and leave wrap the init, login, join and
 * wait sequence that the channel tests share. VodkaSDK is one instance per process, so every test
 * re-inits it instead of building its own.
 */
package com.ixtefen.android.vodka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ixtefen.android.vodka.model.ChannelState;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VoiceAccountInfo;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.ixtefen.android.vodka.model.VodkaConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import logging.Logger;
import util.FileLogTree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VoiceLoginServer;
import standin.VoiceSignalingServer;

/** The voice SDK's jobs, driven through VodkaSDK as the game does, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class VodkaSDKTest {

    /**
     * Builds the config every test uses. Only the server URL varies, so a test can point login at
     * a live endpoint or at an unreachable one, as loginStoresSignalingAddressAndWrongUrlFails
     * does.
     */
    static VodkaConfig config(String serverUrl) {
        return new VodkaConfig.Builder().setServerUrl(serverUrl).setAppKey("app-key").setAppSecret("app-secret")
                .setServerId(1).setRegion("eu").build();
    }

    /**
     * Polls done and throws an AssertionError that names what once 15000 ms have passed. An
     * interrupt while sleeping also becomes a test failure rather than being swallowed.
     */
    static void await(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // Runs every task already queued on the main looper, so callbacks the SDK posts there
            // reach the recorders before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // A short pause lets SDK threads and the servers make progress between checks
                // instead of spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in and returns the InitCallback results as "code message". */
    static List<String> login(VodkaSDK sdk, String openId) {
        // Each result is stored as code, a space, then message, e.g. "0 Init successful". Callers
        // read only the first entry.
        List<String> results = new ArrayList<>();
        sdk.login(openId, (code, message) -> results.add(code + " " + message));
        await(() -> !results.isEmpty(), "login result");
        return results;
    }

    /** Records the channel events as "name args", as the game's proxy would receive them. */
    static class Events implements ChannelCallback {
        /**
         * A CopyOnWriteArrayList, so appends from any thread do not conflict with has iterating
         * over the list.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        /**
         * Matches by prefix, so a wait need not know trailing details; "members" matches "members
         * 1".
         */
        boolean has(String prefix) {
            for (String e : list) if (e.startsWith(prefix)) return true;
            return false;
        }

        void await(String prefix) {
            // The timeout message includes the whole list, so a failure shows which events did
            // arrive.
            VodkaSDKTest.await(() -> has(prefix), prefix + " in " + list);
        }

        /**
         * Each callback appends its name plus only the fields tests match on. The member list
         * keeps just its size, and the failure callbacks keep just the code, so message texts
         * never affect matching.
         */
        public void onJoinSuccess(String channelId, List<String> ids) { list.add("joined " + channelId + " " + ids); }
        public void onMemberListUpdated(String channelId, List<VoiceAccountInfo> a) { list.add("members " + a.size()); }
        public void onConnectFailed(int code, String message) { list.add("connectFailed " + code); }
        public void onError(int code, String message) { list.add("error " + code); }
        public void onLeft(String channelId) { list.add("left " + channelId); }
        public void onPaused(BaseResult r) { list.add("paused " + r.getResultCode()); }
        public void onResumed(BaseResult r) { list.add("resumed " + r.getResultCode()); }
        public void onSpeakingStart() { list.add("speakingStart"); }
        public void onSpeakingStop() { list.add("speakingStop"); }
        public void onKickedOff(int code, String message) { list.add("kicked " + code); }
        public void onMemberJoined(String memberId, String clientId) { list.add("memberJoined " + memberId); }
        public void onMemberEvent(String memberId, MemberEventType type) { list.add("memberEvent " + memberId + " " + type); }
        public void onReconnecting() { list.add("reconnecting"); }
        public void onReconnected(ReconnectResult r) { list.add("reconnected " + r.getResultCode()); }
    }

    /** init + login + join as the game does; returns the channel's events once joined. */
    static Events joined(String openId, String channelId) {
        // The same instance serves every test, so init here reconfigures whatever state an earlier
        // test left.
        VodkaSDK sdk = VodkaSDK.getInstance();
        // VoiceLoginServer.start() gives the base URL, and login goes to its MajorLogin path.
        sdk.init(RuntimeEnvironment.getApplication(), config(VoiceLoginServer.start() + "/MajorLogin"));
        assertEquals("0 Init successful", login(sdk, openId).get(0));
        Events events = new Events();
        sdk.joinRoom(channelId, ChannelType.SFU, ChannelEnvType.SIMPLE, events);
        // The room is treated as ready only after both the join callback and a member list have
        // arrived.
        events.await("joined " + channelId);
        events.await("members");
        return events;
    }

    static void leave(Events events, String channelId) {
        // Waits only for the client's left callback. Callers that need the server's view poll
        // VoiceSignalingServer themselves.
        VodkaSDK.getInstance().leaveRoom();
        events.await("left " + channelId);
    }

    @Test
    public void joinAndLeaveChannel() {
        Events events = joined("alice", "room1");
        assertEquals(List.of("alice"), VoiceSignalingServer.members("room1"));
        VodkaSDK sdk = VodkaSDK.getInstance();

        // A join with an empty channel id must fail on its own callback with INVALID_PARAMETER. It
        // must leave the current room, its JOINED state and the first room's callback untouched.
        Events rejected = new Events();
        sdk.joinRoom("", ChannelType.SFU, ChannelEnvType.SIMPLE, rejected);
        rejected.await("connectFailed " + ErrorCode.INVALID_PARAMETER.getCode());
        assertEquals("room1", sdk.getCurrentChannelId());
        assertEquals(ChannelState.CHANNEL_STATE_JOINED, VodkaSDK.getRoomSession(sdk).getState());
        assertFalse(events.has("connectFailed"));

        leave(events, "room1");
        // Server-side membership is polled, because it may settle after the client's left
        // callback.
        await(() -> VoiceSignalingServer.members("room1").isEmpty(), "server leave");
    }

    @Test
    public void serverEventsReachTheChannelCallback() {
        Events events = joined("carol", "room2");
        // One server push yields two callbacks: memberJoined and a JOIN member event.
        VoiceSignalingServer.memberJoin("room2", "bob");
        events.await("memberJoined bob");
        events.await("memberEvent bob JOIN");
        // The member join must also make the client send a Proto_SERVER_UPDATE_SDP message. The
        // server records that message per open id, and lastRequest stays null until it arrives.
        await(() -> VoiceSignalingServer.lastRequest("carol", "Proto_SERVER_UPDATE_SDP") != null, "SDP update answer");

        VoiceSignalingServer.memberSpeaking("room2", "bob", true);
        events.await("memberEvent bob START_SPEAKING");
        VoiceSignalingServer.memberLeave("room2", "bob");
        events.await("memberEvent bob LEAVE");

        // Dropping the socket from the server side must start a reconnect that ends with result
        // code 0.
        VoiceSignalingServer.dropConnection("carol");
        events.await("reconnecting");
        events.await("reconnected 0");

        // A kick sent with reason 1 is expected to reach onKickedOff as ACCOUNT_MULTI_LOGIN's
        // code.
        VoiceSignalingServer.kick("carol", 1);
        events.await("kicked " + ErrorCode.ACCOUNT_MULTI_LOGIN.getCode());
    }

    @Test
    public void initReadiesEngineAndPlantsLogTree() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VodkaSDK sdk = VodkaSDK.getInstance();
        sdk.init(app, config(VoiceLoginServer.start() + "/MajorLogin"));

        // init alone, before any room is joined, must leave the engine ready for channel audio.
        assertTrue(VodkaSDK.getWebRTCEngineOf(sdk).isChannelAudioReady());
        // The file tree is planted by the first init of the process.
        Field tree = VodkaSDK.class.getDeclaredField("fileLogTree");
        tree.setAccessible(true);
        File log = ((FileLogTree) tree.get(sdk)).getLogFile();
        // The warning must already be in the tree's file at the check, so the file exists with a
        // non-zero length.
        Logger.warn("voice log check %d", 42);
        assertTrue(log.exists() && log.length() > 0);
    }

    @Test
    public void loginStoresSignalingAddressAndWrongUrlFails() {
        Application app = RuntimeEnvironment.getApplication();
        VodkaSDK sdk = VodkaSDK.getInstance();
        sdk.init(app, config(VoiceLoginServer.start() + "/MajorLogin"));
        assertEquals("0 Init successful", login(sdk, "alice").get(0));
        assertNotNull(VodkaSDK.getRoomSession(sdk).getToken());
        assertEquals(VoiceSignalingServer.start(), "tcp://" + VodkaSDK.getRoomSession(sdk).getSignalingIp()
                + ":" + VodkaSDK.getRoomSession(sdk).getSignalingPort());

        // A re-init toward port 1 of the loopback address must make login report
        // MAJOR_LOGIN_FAILED. Matching the code plus a space keeps a longer code that merely
        // starts with the same digits from passing.
        sdk.init(app, config("http://127.0.0.1:1/MajorLogin"));
        String failed = login(sdk, "alice").get(0);
        assertTrue(failed, failed.startsWith(ErrorCode.MAJOR_LOGIN_FAILED.getCode() + " "));
    }
}
