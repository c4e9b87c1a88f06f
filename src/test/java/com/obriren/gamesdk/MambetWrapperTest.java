/*
 * Exercises MambetWrapper against StreamService and VoicePeer, checking event batching, upload,
 * retry and key revocation on the stream side and status callbacks on the voice side. setUp resets
 * the statics, points MambetSdkLibrary at a freshly started StreamService and records every Unity
 * message in sent as "object.method param". startStream hands the wrapper a stream key in an
 * intent and waits for its status check, and settle pumps the main looper, which also advances the
 * SDK's timers, until a condition holds. Most waits also require OkHttp to have no calls left, so
 * counts are read only after uploads have finished.
 */
package com.obriren.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldanor.freefireth.mambetwrapper.MambetWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StreamService;
import standin.VoicePeer;

@RunWith(RobolectricTestRunner.class)
public class MambetWrapperTest {
    /**
     * Messages may arrive from other threads, hence a copy-on-write list that settle's conditions
     * read while it grows.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        // MambetWrapper and the SDK keep their state in statics; each test starts a fresh app.
        for (String f : new String[]{"_inited", "_Activity", "_info", "_VoiceDataSender", "_StatusCallback"}) {
            java.lang.reflect.Field field = MambetWrapper.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, f.equals("_inited") ? false : null);
        }
        java.lang.reflect.Field instance = MambetSdkLibrary.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MambetSdkLibrary.setServerUrl(StreamService.start());
        controller = Robolectric.buildActivity(Activity.class).setup();
        MambetWrapper.setActivity(controller.get());
        // Each message is recorded as "gameObject.method param", the form the voice test looks
        // for, for example "Mambet.onConnectChanged true".
        MambetWrapper.setUnityMessenger((go, method, param) -> sent.add(go + "." + method + " " + param));
        MambetWrapper.setUnitySendMessageGameObjectName("Mambet");
    }

    /** Runs the main looper and waits for the SDK's HTTP calls until both are quiet. */
    private void settle(BooleanSupplier until) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; the assert fails with "timed out" if the
        // condition never held, and the final idle runs whatever the last HTTP response posted.
        for (int i = 0; i < 500 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", until.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean httpIdle() {
        // Quiet means OkHttp's dispatcher has neither running nor queued calls.
        okhttp3.Dispatcher d = MambetSdkLibrary.getInstance().okHttpClient.dispatcher();
        return d.runningCallsCount() == 0 && d.queuedCallsCount() == 0;
    }

    private void startStream(int gameId, String key) throws Exception {
        MambetWrapper.init(gameId, true);
        // checkCalls is read before the intent so the wait below can tell that a new status check
        // has happened.
        int checks = StreamService.checkCalls;
        Intent intent = new Intent().putExtra("MAMBET_STREAM_KEY", key).putExtra("MAMBET_DEVICE_ID", "dev-1");
        // handleintent runs on a thread other than the main one and is joined, so it has returned
        // before the wait starts.
        Thread unity = new Thread(() -> MambetWrapper.handleintent(intent));
        unity.start();
        unity.join();
        settle(() -> StreamService.checkCalls > checks && httpIdle());
    }

    private void push(int n) {
        // Each event is named kill with data {"n":i}, so an event's place in a batch can be
        // checked by its n.
        for (int i = 0; i < n; i++) MambetWrapper.pushEvent("kill", "{\"n\":" + i + "}");
    }

    private String streamKey() {
        // The stream key the SDK keeps in its mambet_sdk preferences; the tests expect an empty
        // string, not null, for a cleared key.
        return controller.get().getSharedPreferences("mambet_sdk", 0).getString("stream_key", null);
    }

    @Test
    public void liveChannelEventsAreBatchedUploadedAndA401ClearsTheKey() throws Exception {
        StreamService.channel("key-live", "stream-1", 1);
        // Ten pushes fill one batch: a single report holds all ten in push order, so the tenth has
        // n equal to 9.
        startStream(7, "key-live");
        MambetWrapper.setAccountID("acc-9");
        int before = StreamService.reports.size();
        push(10);
        settle(() -> StreamService.reports.size() == before + 1 && httpIdle());
        String report = StreamService.reports.get(before);
        // A report is recorded as the game id, a space, then the JSON batch; with game id 7 the
        // JSON starts at index 2.
        assertTrue(report.startsWith("7 "));
        JsonObject batch = JsonParser.parseString(report.substring(2)).getAsJsonObject();
        assertEquals("stream-1", batch.get("stream_id").getAsString());
        assertEquals("acc-9", batch.get("game_account_id").getAsString());
        assertEquals("dev-1", batch.get("device_id").getAsString());
        assertEquals("1.0", batch.get("package_version").getAsString());
        assertEquals(10, batch.getAsJsonArray("events").size());
        assertEquals(9, batch.getAsJsonArray("events").get(9).getAsJsonObject().getAsJsonObject("data").get("n").getAsInt());

        // the last pause sends the partial batch
        push(3);
        controller.pause();
        settle(() -> StreamService.reports.size() == before + 2 && httpIdle());
        // Resuming and waiting for quiet keeps the pause's upload apart from the next step.
        controller.resume();
        settle(this::httpIdle);

        // Once the key is revoked the next full batch is refused, the key is cleared to an empty
        // string and no new report is stored.
        StreamService.revoke("key-live");
        push(10);
        settle(() -> "".equals(streamKey()) && httpIdle());
        assertEquals(before + 2, StreamService.reports.size());
    }

    @Test
    public void withoutAStreamKeyEventsAreDropped() throws Exception {
        MambetWrapper.init(8, false);
        int checks = StreamService.checkCalls, reports = StreamService.reportCalls;
        push(10);
        // Advancing the looper clock 31 s runs any timer the SDK set, yet without a key no status
        // check or report is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(checks, StreamService.checkCalls);
        assertEquals(reports, StreamService.reportCalls);

        // a key the service does not know is cleared by the status check
        startStream(8, "key-unknown");
        assertEquals("", streamKey());
    }

    @Test
    public void serverErrorsAreRetriedWithBackoffOthersDropTheBatch() throws Exception {
        StreamService.channel("key-retry", "stream-2", 1);
        startStream(9, "key-retry");
        int calls = StreamService.reportCalls, before = StreamService.reports.size();
        // The next two uploads are answered with 503.
        StreamService.failNext(503, 2);
        push(10);
        settle(() -> StreamService.reportCalls == calls + 1 && httpIdle());
        // The first retry comes within 4 s of the first failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle(() -> StreamService.reportCalls == calls + 2 && httpIdle());
        // the second retry waits 6 to 9 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A short real sleep lets any upload started by those 5 s of looper time reach the server
        // before the count is read; none may have started yet.
        Thread.sleep(100);
        assertEquals(calls + 2, StreamService.reportCalls);
        // Four more seconds make 9, the end of that range, so the third attempt runs and succeeds
        // as one new report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle(() -> StreamService.reports.size() == before + 1 && httpIdle());

        StreamService.failNext(400, 1);
        push(10);
        // calls + 3 was the successful retry, so calls + 4 is the single failing call for this
        // batch; 20 s later it has not been retried and no report was added.
        settle(() -> StreamService.reportCalls == calls + 4 && httpIdle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(calls + 4, StreamService.reportCalls);
        assertEquals(before + 1, StreamService.reports.size());

        // a status check that revokes the key while a retry waits ends that upload; a new key uploads again
        StreamService.failNext(503, 1);
        push(10);
        settle(() -> StreamService.reportCalls == calls + 5 && httpIdle());
        StreamService.revoke("key-retry");
        startStream(9, "key-retry");
        assertEquals("", streamKey());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        StreamService.channel("key-next", "stream-3", 1);
        startStream(9, "key-next");
        push(10);
        // Only one new report is required after the new key, from this batch of ten.
        settle(() -> StreamService.reports.size() == before + 2 && httpIdle());
    }

    @Test
    public void voiceDataSenderReportsConnectionMicFocusAndSentAudio() throws Exception {
        // VoiceDataSender is pointed at the address VoicePeer.start returned before the wrapper
        // starts it.
        VoiceDataSender.setPeerAddress(VoicePeer.start());
        int bytes = VoicePeer.audioBytes;
        MambetWrapper.VoiceDataSender_Start(false);
        settle(() -> sent.contains("Mambet.onConnectChanged true"));
        MambetWrapper.VoiceDataSender_RequestMic();
        settle(() -> sent.contains("Mambet.onMicFocusChanged true"));
        MambetWrapper.VoiceDataSender_SendAudioData(1, 48000, 16, new byte[100], 20, 5);
        MambetWrapper.VoiceDataSender_SendUnityAudioData(2, 44100, new float[64], 6);
        // These sent-callbacks are checked with no settle, so they were recorded during the send
        // calls themselves; they report the byte array's length 100 and the float array's length
        // 64.
        assertTrue(sent.contains("Mambet.ExternalAudioDataSent {\"id\":5,\"length\":100}"));
        assertTrue(sent.contains("Mambet.UnityAudioDataSent {\"id\":6,\"length\":64}"));
        // The peer's byte count must grow by 80 + 128 = 208 across both sends, and the last format
        // it saw carries the Unity send's 44100.
        settle(() -> VoicePeer.audioBytes == bytes + 80 + 128);
        assertEquals(44100, VoicePeer.lastFormat[1]);
        MambetWrapper.VoiceDataSender_ReleaseMic();
        settle(() -> sent.contains("Mambet.onMicFocusChanged false"));
        MambetWrapper.VoiceDataSender_Stop();
        settle(() -> sent.contains("Mambet.onConnectChanged false"));
    }
}
