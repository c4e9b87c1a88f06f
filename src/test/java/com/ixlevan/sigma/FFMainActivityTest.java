/*
 * Starts FFMainActivity under Robolectric with chosen launch intents and checks what it reports to
 * Unity: configuration changes, the intent it was opened with, permission results and newly added
 * images. Messages are read back from UnityPlayer.sentMessages, which is cleared before each test
 * so lastMessage only returns that test's output.
 */
package com.ixlevan.sigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The host activity's jobs, read from what reached UnityPlayer.UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class FFMainActivityTest {
    private ActivityController<FFMainActivity> controller;

    @Before
    public void clearMessages() {
        UnityPlayer.sentMessages.clear();
    }

    /**
     * A null intent gives Robolectric's default launch intent. The game object name is set again
     * after every setup.
     */
    private FFMainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(FFMainActivity.class, intent).setup();
        FFAPI.setUnitySendMessageGameObjectName("GameMain");
        return controller.get();
    }

    /**
     * Throws NullPointerException if no message for this method was sent, and checks that the
     * message went to GameMain.
     */
    private static JsonObject json(String method) {
        String[] m = UnityPlayer.lastMessage(method);
        assertEquals("GameMain", m[0]);
        return JsonParser.parseString(m[2]).getAsJsonObject();
    }

    @Test
    public void startsAsUnityHostAndReportsConfigurationChanges() {
        FFMainActivity activity = start(null);
        // After setup, both UnityPlayer and FFAPI hold the running activity.
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, FFAPI.MainActivity);

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange delivers the new configuration to the activity, which reports its
        // orientation as an integer (ORIENTATION_LANDSCAPE).
        controller.configurationChange(landscape);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, json("onMainActivityConfigurationChanged").get("orientation").getAsInt());
    }

    @Test
    public void launchAndNewIntentsSetOpenedWithUntilCleared() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("sigma://open?from=mail"))
                .putExtra("SigmaNotifyType", 3).putExtra("campaign", "spring"));
        // Every extra lands in Params as a string, including SigmaNotifyType ("3"), which is also
        // read out as NotifyType. The data URI becomes Url.
        JsonObject opened = JsonParser.parseString(FFAPI.getOpenedWith()).getAsJsonObject();
        assertEquals(3, opened.get("NotifyType").getAsInt());
        assertEquals("sigma://open?from=mail", opened.get("Url").getAsString());
        assertEquals("spring", opened.getAsJsonObject("Params").get("campaign").getAsString());
        assertEquals("3", opened.getAsJsonObject("Params").get("SigmaNotifyType").getAsString());

        // A new intent fully replaces the earlier one. Without SigmaNotifyType, NotifyType is -1,
        // and the int array extra is rendered as "[1,2]".
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sigma://gift")).putExtra("ids", new int[]{1, 2}));
        assertEquals("{\"Params\":{\"ids\":\"[1,2]\"},\"NotifyType\":-1,\"Url\":\"sigma://gift\"}", FFAPI.getOpenedWith());

        // Clearing leaves an empty Params, NotifyType -1 and an empty Url.
        FFAPI.clearOpenedWith();
        assertEquals("{\"Params\":{},\"NotifyType\":-1,\"Url\":\"\"}", FFAPI.getOpenedWith());
    }

    @Test
    public void permissionResultReachesUnity() {
        FFMainActivity activity = start(null);
        // The result is fed back by hand with the permissions that were actually requested.
        // RequestCode 7 is echoed, and each permission maps to its grant code: 0 for granted, -1
        // for denied.
        FFAPI.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE}, 7);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(7, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        JsonObject result = json("onRequestPermissionsResult");
        assertEquals(7, result.get("RequestCode").getAsInt());
        assertEquals(0, result.getAsJsonObject("Results").get(Manifest.permission.RECORD_AUDIO).getAsInt());
        assertEquals(-1, result.getAsJsonObject("Results").get(Manifest.permission.READ_PHONE_STATE).getAsInt());
    }

    @Test
    public void imageAddedWhileStartedIsReportedAsScreenshot() {
        FFMainActivity activity = start(null);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_1.png");
        // Inserting and notifying under the external images URI while the activity is started
        // reports that item's URI. After pause and stop, the same notification produces no report.
        Uri item = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        activity.getContentResolver().notifyChange(item, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item.toString(), UnityPlayer.lastMessage("onTakenScreenshot")[2]);

        controller.pause().stop();
        UnityPlayer.sentMessages.clear();
        activity.getContentResolver().notifyChange(item, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, UnityPlayer.lastMessage("onTakenScreenshot"));
    }
}
