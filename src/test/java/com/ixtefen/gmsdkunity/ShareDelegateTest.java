/*
 * Robolectric tests that call ShareDelegate's static methods the way Unity does and read the
 * results back from UnityPlayer.sentMessages. Image picking is started for result on the
 * FFMainActivity host, and the returned content URI is copied into the app's files folder. Sharing
 * instead starts ShareProxyActivity, which opens a system chooser for a SEND intent and reports
 * OnShareCallback. Before each test, sent messages and FileProvider's cached roots are cleared,
 * AppContextHolder and SdkUnity are initialized, and the Unity game object name is set. Callbacks
 * are parsed from the payload entry of the last matching message.
 */
package com.ixtefen.gmsdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlevan.sigma.FFMainActivity;
import com.ixtefen.gmsdkunity.utils.UnityMessage;
import com.ixtefen.sdk.android.share.ui.ShareProxyActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import core.AppContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

/** Media pick and system share as Unity calls them through ShareDelegate. */
@RunWith(RobolectricTestRunner.class)
public class ShareDelegateTest {
    private FFMainActivity host;

    @Before
    public void start() throws ReflectiveOperationException {
        // Cleared so lastMessage cannot return a callback left by an earlier test.
        UnityPlayer.sentMessages.clear();
        clearFileProviderRoots();
        // What MSDKInitializer does at startup.
        AppContextHolder.initialize(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(FFMainActivity.class).setup().get();
        UnityMessage.setUnitySendMessageGameObjectName("GameMain");
        SdkUnity.init(true);
    }

    /** FileProvider keeps its roots in a static cache, but each test's app has new data folders. */
    @After
    public void clearFileProviderRoots() throws ReflectiveOperationException {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static JsonObject json(String method) {
        // Each message holds game object, method and payload, and the method name doubles as the
        // failure text when no such message was sent.
        String[] m = UnityPlayer.lastMessage(method);
        assertNotNull(method, m);
        return JsonParser.parseString(m[2]).getAsJsonObject();
    }

    private File cacheFile(String name, String text) throws IOException {
        // Written under the cache folder, which the FileProvider maps to content URIs ending in
        // /cache/ and the file name.
        File f = new File(host.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes());
        }
        return f;
    }

    /** Builds the proxy activity the share started and returns it. */
    private ShareProxyActivity proxy() {
        // The share starts the proxy from the application, not the host, so the intent is read
        // from the application's shadow.
        Intent started = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(ShareProxyActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric starts nothing by itself, so the proxy is built from the started intent.
        // Idling the main looper then runs the work it posted, which sends either the chooser or
        // the error callback.
        ShareProxyActivity proxy = Robolectric.buildActivity(ShareProxyActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return proxy;
    }

    @Test
    public void pickedImageComesBackAsCopiedFilePath() throws IOException {
        ShareDelegate.selectImage();
        // selectImage starts a GET_CONTENT pick for result from the current host.
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        Uri picked = FileProvider.getUriForFile(host, "com.ixlevan.sigma.fileprovider", cacheFile("cat.png", "png bytes"));
        // Delivering the picked URI triggers the copy. The reported path is the copy in the files
        // folder under the original name, cat.png, and it must not be empty.
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        String path = json("OnSelectImageResult").get("data").getAsString();
        assertEquals(new File(host.getFilesDir(), "cat.png").getPath(), path);
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void imageSharesThroughProxyAndChooser() throws IOException {
        ShareDelegate.shareImageToSystem(cacheFile("shot.png", "png bytes").getPath());
        ShareProxyActivity proxy = proxy();

        // The proxy, not the host, starts the chooser for result, so the chooser's result comes
        // back to the proxy.
        ShadowActivity.IntentForResult chooser = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("content://com.ixlevan.sigma.fileprovider/cache/shot.png",
                String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        // RESULT_OK with no data is enough for the proxy to finish and report resultCode 0.
        shadowOf(proxy).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(proxy.isFinishing());
        assertEquals(0, json("OnShareCallback").get("resultCode").getAsInt());
    }

    @Test
    public void nullOrEmptyInputGivesErrorResult() {
        ShareDelegate.shareImageToSystem(null);
        // Even null input goes through the proxy, and the -1 is only reported once the proxy runs.
        proxy();
        assertEquals(-1, json("OnShareCallback").get("resultCode").getAsInt());

        // Cleared so the next read sees the new callback rather than the -1 just checked.
        UnityPlayer.sentMessages.clear();
        ShareDelegate.shareTextToSystem(null, null, null);
        proxy();
        assertEquals(-1, json("OnShareCallback").get("resultCode").getAsInt());

        // A file outside the FileProvider's paths has no URI to share.
        UnityPlayer.sentMessages.clear();
        ShareDelegate.shareVideoToSystem("/proc/nowhere.mp4");
        proxy();
        assertEquals(-1, json("OnShareCallback").get("resultCode").getAsInt());
    }
}
