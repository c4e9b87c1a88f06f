package com.ixtefen.android.vodka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VoiceLoginServer;

/** The voice SDK's jobs, driven through VodkaSDK as the game does, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class VodkaSDKTest {

    static VodkaConfig config(String serverUrl) {
        return new VodkaConfig.Builder().setServerUrl(serverUrl).setAppKey("app-key").setAppSecret("app-secret")
                .setServerId(1).setRegion("eu").build();
    }

    static void await(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in and returns the InitCallback results as "code message". */
    static List<String> login(VodkaSDK sdk, String openId) {
        List<String> results = new ArrayList<>();
        sdk.login(openId, (code, message) -> results.add(code + " " + message));
        await(() -> !results.isEmpty(), "login result");
        return results;
    }

    @Test
    public void initReadiesEngineAndPlantsLogTree() {
        Application app = RuntimeEnvironment.getApplication();
        VodkaSDK sdk = VodkaSDK.getInstance();
        sdk.init(app, config(VoiceLoginServer.start() + "/MajorLogin"));

        assertTrue(Logger.treeCount() > 0);
        assertTrue(VodkaSDK.getWebRTCEngineOf(sdk).isChannelAudioReady());
        assertEquals("0.4.12", sdk.getSdkVersion());
    }

    @Test
    public void loginStoresSignalingAddressAndWrongUrlFails() {
        Application app = RuntimeEnvironment.getApplication();
        VodkaSDK sdk = VodkaSDK.getInstance();
        sdk.init(app, config(VoiceLoginServer.start() + "/MajorLogin"));
        assertEquals("0 Init successful", login(sdk, "alice").get(0));
        assertNotNull(VodkaSDK.getRoomSession(sdk).getToken());

        sdk.init(app, config("http://127.0.0.1:1/MajorLogin"));
        String failed = login(sdk, "alice").get(0);
        assertTrue(failed, failed.startsWith(ErrorCode.MAJOR_LOGIN_FAILED.getCode() + " "));
    }
}
