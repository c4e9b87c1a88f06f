/*
 * Drives the VodkaSDK singleton under Robolectric through whole channel sessions against
 * VoiceLoginServer and VoiceSignalingServer, checking audio routing, moderation requests, PCM dump
 * upload, metrics and telemetry. Each test writes the login settings it needs into
 * VoiceLoginServer.netConfigs before joined(...), so the login response carries them, then waits
 * with await on SDK state or on what the servers recorded, because the SDK works on its own
 * threads. The SDK instance and the server maps outlive each test, so serverDefaults undoes every
 * setting a test changes and each test ends by leaving its channel.
 */
package com.ixtefen.android.vodka;

import static com.ixtefen.android.vodka.VodkaSDKTest.await;
import static com.ixtefen.android.vodka.VodkaSDKTest.joined;
import static com.ixtefen.android.vodka.VodkaSDKTest.leave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.ixtefen.android.vodka.engine.WebRTCEngine;

import java.lang.reflect.Field;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;

import prototcp.Signalingservice;
import standin.VoiceLoginServer;
import standin.VoiceSignalingServer;

/** Audio control, moderation, PCM dumps, metrics and telemetry in a channel joined on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VodkaControlTest {
    /**
     * getInstance returns the shared singleton, so a test that never leaves its channel would
     * carry its state into the next test.
     */
    private final VodkaSDK sdk = VodkaSDK.getInstance();

    @After
    public void serverDefaults() {
        // Removes each key a test may have set so the getters fall back to their defaults, then
        // points REPORT_ADDRESSES back at the value start() returns, undoing the unreachable
        // address that failedUploadAndCallsOutsideAChannel writes.
        VoiceLoginServer.netConfigs.remove("AUDIO_PCM_DUMP_ENABLE");
        VoiceLoginServer.netConfigs.remove("EVENT_REPORT_INTERNAL");
        VoiceLoginServer.netConfigs.remove("AUDIO_DATA_CHANNEL_PING_INTERVAL_MS");
        VoiceLoginServer.netConfigs.remove("AUDIO_AGC_ALG");
        VoiceLoginServer.netConfigs.put("REPORT_ADDRESSES", VoiceLoginServer.start());
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private static boolean request(String account, String proto) {
        // True once the signaling server holds any request of that proto for the account; each
        // test uses its own account, so requests from earlier tests do not count.
        return VoiceSignalingServer.lastRequest(account, proto) != null;
    }

    private void micOn() {
        // micControl takes effect asynchronously, so this waits until the SDK reports the
        // microphone on.
        sdk.micControl(true);
        await(sdk::isMicrophoneEnabled, "microphone on");
    }

    @Test
    public void audioControlAndHeadsetRoutes() throws Exception {
        VodkaSDKTest.Events events = joined("dave", "room3");
        // The engine is made once per process, so its AudioManager is the first application's.
        Field engineContext = WebRTCEngine.class.getDeclaredField("context");
        engineContext.setAccessible(true);
        // Robolectric's shadow of this AudioManager lets the test add and remove devices and read
        // back the route the SDK chose.
        AudioManager am = (AudioManager) ((Context) engineContext.get(VodkaSDK.getWebRTCEngineOf(sdk))).getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager shadow = shadowOf(am);
        AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // The headset is registered both as an output and as a communication device before the
        // microphone opens, so the route chosen at mic-on can see it.
        shadow.addOutputDevice(wired, false);
        shadow.addAvailableCommunicationDevice(wired, false);

        micOn();
        await(() -> am.getCommunicationDevice() != null, "headset route");
        // Turning the microphone on selects the headset, switches to communication mode and sends
        // a microphone status request with isOpen set.
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, am.getCommunicationDevice().getType());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(Signalingservice.ChangeMicrophoneStatusReq.parseFrom(
                VoiceSignalingServer.lastRequest("dave", "Proto_CHANGE_MICROPHONE_STATUS")).getIsOpen());

        // The wired headset goes (back to the speaker), then a Bluetooth headset comes.
        shadow.removeAvailableCommunicationDevice(wired, false);
        shadow.removeOutputDevice(wired, true);
        // With the wired headset gone, the SDK is expected to clear the communication device and
        // turn the speakerphone on.
        await(() -> am.getCommunicationDevice() == null && am.isSpeakerphoneOn(), "speaker route");
        AudioDeviceInfo bt = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        shadow.addAvailableCommunicationDevice(bt, false);
        shadow.addOutputDevice(bt, true);
        await(() -> am.getCommunicationDevice() != null && am.getCommunicationDevice().getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "bluetooth route");

        // The local flag changes at once, but the mute request goes out asynchronously, hence the
        // await before its isMute field is checked.
        sdk.setSpeakerphoneOn(false);
        assertFalse(sdk.isSpeakerphoneOn());
        await(() -> request("dave", "Proto_CHANGE_SPEAKER_MUTE_STATUS"), "speaker mute request");
        assertTrue(Signalingservice.ChangeSpeakerMuteStatusReq.parseFrom(
                VoiceSignalingServer.lastRequest("dave", "Proto_CHANGE_SPEAKER_MUTE_STATUS")).getIsMute());
        sdk.setSpeakerphoneOn(true);
        sdk.setPlayVolume(2f);
        sdk.setUserVolume("erin", 0.5f);

        // 0 means success; pausing turns the microphone off and resuming brings it back
        // asynchronously.
        assertEquals(0, sdk.pauseChannel());
        events.await("paused 0");
        assertFalse(sdk.isMicrophoneEnabled());
        assertEquals(0, sdk.resumeChannel());
        events.await("resumed 0");
        await(sdk::isMicrophoneEnabled, "microphone restored");
        leave(events, "room3");
        // Leaving the channel must return the audio mode to MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void moderationRequestsAndReportedUpload() throws Exception {
        // The microphone hears a 440 Hz tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 48000.0));
                    buf[i] = (byte) v;
                    buf[i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
        VodkaSDKTest.Events events = joined("frank", "room4");
        VoiceSignalingServer.memberJoin("room4", "gina");
        events.await("memberJoined gina");
        micOn();
        // The steady tone gives the SDK speech to detect, so speakingStart fires and a speaking
        // status sync follows.
        events.await("speakingStart");
        await(() -> request("frank", "Proto_SYNC_SPEAKING_STATUS"), "speaking status");
        List<String> gina = List.of("gina");

        // Each moderation call is checked by waiting for its request on the server; the mute
        // request carries the given account list.
        sdk.muteUser(gina, true);
        await(() -> request("frank", "Proto_MUTE"), "mute");
        assertEquals(gina, Signalingservice.ChannelMuteReq.parseFrom(VoiceSignalingServer.lastRequest("frank", "Proto_MUTE")).getAccountIdsList());
        sdk.muteUser(gina, false);
        await(() -> request("frank", "Proto_UNMUTE"), "unmute");
        sdk.setVoiceReceivers(gina, true);
        await(() -> request("frank", "Proto_SET_RECEIVER"), "receivers");
        // Passing true to setVoiceReceivers sends a receiver request with isAll set.
        assertTrue(Signalingservice.SetReceiverReq.parseFrom(VoiceSignalingServer.lastRequest("frank", "Proto_SET_RECEIVER")).getIsAll());
        sdk.reportUser(gina);
        await(() -> request("frank", "Proto_REPORT"), "report");

        // gina reports frank: the server's notice makes frank's SDK upload the cached call audio.
        Thread.sleep(500);
        VoiceSignalingServer.sendReported("frank", "gina");
        // The upload path names the channel and the reporting account, room4 and gina.
        await(() -> VoiceLoginServer.uploads.stream().anyMatch(u -> u.startsWith("/ReportedUpload room4_gina.opus")), "reported upload");
        leave(events, "room4");
    }

    @Test
    public void pcmDumpUploadAndDiagnostics() throws Exception {
        // Set before joining so the login response enables PCM dumps.
        VoiceLoginServer.netConfigs.put("AUDIO_PCM_DUMP_ENABLE", "true");
        // An algorithm name in lower case is still that algorithm.
        VoiceLoginServer.netConfigs.put("AUDIO_AGC_ALG", "agc1");
        VodkaSDKTest.Events events = joined("hank", "room5");
        assertTrue(sdk.isPcmDumpEnable());
        micOn();
        await(sdk::isPcmDumpFilesExist, "dump files");
        assertTrue("asking twice must not delete them", sdk.isPcmDumpFilesExist());

        List<String> states = new CopyOnWriteArrayList<>();
        assertTrue(sdk.uploadPcmDumpFiles((state, message) -> states.add(state.name())));
        await(() -> states.contains("SUCCESS"), "upload " + states);
        // The callback must report exactly STARTED then SUCCESS, in that order.
        assertEquals(List.of("STARTED", "SUCCESS"), states);
        assertTrue(VoiceLoginServer.uploads.stream().anyMatch(u -> u.startsWith("/PcmDumpUpload hank.zip")));
        assertFalse("nothing left to cancel", sdk.cancelPcmDumpUploadFiles());

        assertTrue(sdk.getAlgorithmInfo().contains("Audio Processing Pipeline"));
        assertTrue(sdk.getAlgorithmInfo().contains("AGC: AGC1"));
        assertFalse("no native watchdog in this build", sdk.dumpThreadStates(RuntimeEnvironment.getApplication().getCacheDir() + "/threads.txt"));
        leave(events, "room5");
        // After leaving, deleting the dumps succeeds and none remain.
        assertTrue(sdk.deletePcmDumpFiles());
        assertFalse(sdk.isPcmDumpFilesExist());
    }

    @Test
    public void queriesAndLatencyMetricsReachTheServer() {
        // 300 ms instead of the 5000 ms default, so a latency metrics report reaches the server
        // within the await.
        VoiceLoginServer.netConfigs.put("AUDIO_DATA_CHANNEL_PING_INTERVAL_MS", "300");
        VodkaSDKTest.Events events = joined("ivy", "room6");
        VoiceSignalingServer.memberJoin("room6", "jack");
        events.await("memberJoined jack");
        micOn();

        assertEquals("room6", sdk.getCurrentChannelId());
        // Members are listed in join order, the local account first.
        assertEquals(List.of("ivy", "jack"), sdk.getCurrentMemberIds());
        assertEquals("jack", sdk.getCurrentMemberList().get(1).getMemberID());
        await(() -> request("ivy", "Proto_REPORT_METRICS"), "latency metrics");
        await(() -> sdk.getAverageTrafficStats().getSendBitrate() > 0, "send bitrate");
        assertEquals("127.0.0.1", sdk.getVoiceServerIp());
        assertNotEquals(0, sdk.getVoiceServerPort());
        leave(events, "room6");
    }

    @Test
    public void telemetryEventsArePosted() {
        // 500 ms instead of the 8000 ms default, so every event type is posted while the test
        // waits.
        VoiceLoginServer.netConfigs.put("EVENT_REPORT_INTERNAL", "500");
        VodkaSDKTest.Events events = joined("kate", "room7");
        for (String type : new String[]{"VodkaAuth", "VodkaJoin", "VodkaSignalingLogin", "VodkaVoiceConnect", "VodkaVoiceQuality"}) {
            // Matches the eventType field in the posted JSON text, one type at a time.
            await(() -> VoiceLoginServer.events.stream().anyMatch(e -> e.contains("\"eventType\":\"" + type + "\"")), type);
        }
        leave(events, "room7");
    }

    @Test
    public void failedUploadAndCallsOutsideAChannel() {
        VoiceLoginServer.netConfigs.put("AUDIO_PCM_DUMP_ENABLE", "true");
        VoiceLoginServer.start();
        // Port 1 on the loopback address accepts no upload, so the upload must fail;
        // serverDefaults restores the working address.
        VoiceLoginServer.netConfigs.put("REPORT_ADDRESSES", "http://127.0.0.1:1");
        VodkaSDKTest.Events events = joined("liam", "room8");
        micOn();
        await(sdk::isPcmDumpFilesExist, "dump files");
        List<String> states = new CopyOnWriteArrayList<>();
        assertTrue(sdk.uploadPcmDumpFiles((state, message) -> states.add(state.name())));
        // Waits for the second state so the final result is known before comparing.
        await(() -> states.size() == 2, "upload result " + states);
        assertEquals(List.of("STARTED", "FAILED"), states);
        leave(events, "room8");

        // Outside a channel the microphone stays off, mute sends no request and pauseChannel
        // returns a nonzero code.
        sdk.micControl(true);
        sdk.muteUser(List.of("x"), true);
        assertFalse(sdk.isMicrophoneEnabled());
        assertNull(VoiceSignalingServer.lastRequest("liam", "Proto_MUTE"));
        assertNotEquals(0, sdk.pauseChannel());
        assertTrue(sdk.deletePcmDumpFiles());
        states.clear();
        // With the dumps deleted the upload returns false, yet the callback still reports FAILED
        // with a message.
        assertFalse(sdk.uploadPcmDumpFiles((state, message) -> states.add(state + " " + message)));
        await(() -> !states.isEmpty(), "upload refusal");
        assertEquals("FAILED No PCM dump files found", states.get(0));
    }
}
