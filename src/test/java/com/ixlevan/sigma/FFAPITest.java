/*
 * Calls the static FFAPI entry points the way Unity would and checks their answers. Each test
 * starts a fresh FFMainActivity under Robolectric and reads results from return values or from the
 * messages recorded in UnityPlayer.sentMessages. Shadow system services (package manager,
 * connectivity, telephony, Wi-Fi, clipboard, alarm manager, MediaStore) are primed before a call,
 * so the expected values are known in advance. Answers posted to the main looper are drained with
 * idle(), and answers produced on other threads are polled with await(). Steps within a test run
 * in order because later steps read state that earlier ones left behind, such as a registered
 * receiver or a report switched on.
 */
package com.ixlevan.sigma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Parcel;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import com.evlavik.rootdetect.RootCheck;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/** The FFAPI jobs, called as Unity does, with FFMainActivity started. */
@RunWith(RobolectricTestRunner.class)
public class FFAPITest {
    /**
     * Kept so the relaunch test can drive the first activity through pause, stop and destroy
     * before it starts a second one.
     */
    private ActivityController<FFMainActivity> controller;
    private FFMainActivity activity;

    /**
     * Runs before every test. Clearing the recorded messages means lastMessage only sees this
     * test's output. setup() takes the activity through create, start and resume. "GameMain" is
     * the default game object that FFAPI messages are addressed to.
     */
    @Before
    public void startHost() {
        UnityPlayer.sentMessages.clear();
        controller = Robolectric.buildActivity(FFMainActivity.class).setup();
        activity = controller.get();
        FFAPI.setUnitySendMessageGameObjectName("GameMain");
    }

    /**
     * Robolectric's main looper runs posted work only when told to. This runs everything queued so
     * far, such as broadcast deliveries and the callbacks that dialog clicks post.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a message with this method reaches Unity (10 s at most). */
    private static String await(String method) throws InterruptedException {
        // Each round idles the main looper, so work that another thread posts there can finish. If
        // no message ever arrives, lastMessage stays null and the indexing below throws
        // NullPointerException, which fails the test. Index 2 holds the payload and index 0 the
        // target game object.
        for (int i = 0; i < 500 && UnityPlayer.lastMessage(method) == null; i++) {
            idle();
            Thread.sleep(20);
        }
        return UnityPlayer.lastMessage(method)[2];
    }

    /**
     * Does not wait and returns null when nothing was sent, so it can also assert that a message
     * was never sent.
     */
    private static String sent(String method) {
        String[] m = UnityPlayer.lastMessage(method);
        return m == null ? null : m[2];
    }

    @Test
    public void deviceAndAppInfo() {
        // 35 is the SDK level these tests run under; the ro.build.version.sdk property read
        // further down has to agree with it.
        assertEquals(35, FFAPI.getBuild_VERSION_SDK_INT());
        assertEquals(System.getProperty("os.arch"), FFAPI.getCpuArchitecture());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels,
                JsonParser.parseString(FFAPI.getDefaultDisplayRealMetrics()).getAsJsonObject().get("widthPixels").getAsInt());
        assertFalse(FFAPI.hasDisplayCutout());
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        assertTrue(FFAPI.hasSystemFeature("android.hardware.camera"));
        assertFalse(FFAPI.hasSystemFeature("android.hardware.nfc"));

        // Registers a single AAC decoder under the AAC MIME type. With the first flag false it is
        // returned by name; with the first flag true nothing comes back, because the only codec
        // registered is a decoder.
        MediaCodecInfo.CodecCapabilities aac = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder").setIsEncoder(false)
                .setCapabilities(aac).build());
        assertArrayEquals(new String[]{"test.aac.decoder"}, FFAPI.getCodecsForMediaFormat_MimeType("audio/mp4a-latm", false, false));
        assertEquals(0, FFAPI.getCodecsForMediaFormat_MimeType("audio/mp4a-latm", true, false).length);

        assertEquals("35", FFAPI.getSystemProperty("ro.build.version.sdk"));
        // Reads the app's own manifest meta-data, where "HwAcc" is declared as "on".
        assertEquals("on", FFAPI.getAndroidManifestMetaData_String("com.ixlevan.sigma", "HwAcc"));
        // The package manager serves this mutable package info directly, so a meta-data entry or
        // signature set here is seen by the next FFAPI lookup without reinstalling.
        PackageInfo self = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.ixlevan.sigma");
        self.applicationInfo.metaData.putInt("Level", 7);
        assertEquals(7, FFAPI.getAndroidManifestMetaData_Int("com.ixlevan.sigma", "Level"));
        assertFalse(FFAPI.isDebuggable());
        // Installed packages give 1 and unknown names give -1.
        assertEquals(1, FFAPI.isPackageInstalled("com.ixlevan.sigma"));
        assertEquals(-1, FFAPI.isPackageInstalled("com.example.absent"));
        // getSignature hands back the bytes of the signature set here unchanged.
        self.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        assertArrayEquals(new byte[]{1, 2, 3}, FFAPI.getSignature());
        assertEquals("com.ixlevan.sigma", FFAPI.getBuildVariantPackageName());
        assertFalse(FFAPI.IsGooglePlayServicesAvailable());
    }

    @Test
    public void advertisingIdWithoutProviders() throws Exception {
        // With no provider installed, getAdvertisingId answers at once, so sent() finds the reply
        // without waiting. The Exception field names the check that failed.
        assertFalse(FFAPI.isAdvertisingIdProviderAvailable());
        FFAPI.getAdvertisingId();
        assertEquals("!FFAPI.isAdvertisingIdProviderAvailable()",
                JsonParser.parseString(sent("onGetAdvertisingId")).getAsJsonObject().get("Exception").getAsString());

        // Unity calls it from its own thread; without Play services the lookup fails
        String[] google = new String[1];
        // The lookup blocks, so it runs on a separate thread as Unity would call it, and join
        // waits up to 20 s for it.
        Thread unity = new Thread(() -> google[0] = FFAPI.getGoogleAdvertisingId());
        unity.start();
        unity.join(20000);
        JsonObject result = JsonParser.parseString(google[0]).getAsJsonObject();
        assertFalse(result.has("AdvertisingId"));

        // a system app's Advertising ID Provider answers over its binder interface
        ComponentName provider = new ComponentName("com.example.adid", "com.example.adid.IdService");
        // Builds a system-flagged package whose service is registered for the provider action and
        // bound to the binder below, so a provider is found on the second try.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = provider.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(activity.getPackageManager()).installPackage(pkg);
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(provider);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(provider, new IntentFilter("androidx.ads.identifier.provider.GET_AD_ID"));
        // enforceInterface rejects any call that does not carry the provider's interface
        // descriptor. FIRST_CALL_TRANSACTION replies with the id string; any other code replies
        // with int 1, which comes back as IsLimitAdTrackingEnabled true.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(provider, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("androidx.ads.identifier.provider.IAdvertisingIdService");
                reply.writeNoException();
                if (code == FIRST_CALL_TRANSACTION) reply.writeString("ad-id-1");
                else reply.writeInt(1);
                return true;
            }
        });
        assertTrue(FFAPI.isAdvertisingIdProviderAvailable());
        // Removes the earlier Exception reply; otherwise await would return that old message at
        // once instead of waiting for the new one.
        UnityPlayer.sentMessages.clear();
        FFAPI.getAdvertisingId();
        // This answer is produced off the main thread, so it is polled with await instead of read
        // with sent.
        assertEquals("{\"AdvertisingId\":\"ad-id-1\",\"ProviderPackageName\":\"com.example.adid\",\"IsLimitAdTrackingEnabled\":true}",
                await("onGetAdvertisingId"));
    }

    @Test
    public void memoryAndStorage() {
        android.app.ActivityManager.MemoryInfo info = new android.app.ActivityManager.MemoryInfo();
        // Worked example: 1536000512 bytes / 1024 = 1500000 with 512 left over, and getAvailMemory
        // reports exactly 1500000, so the result is whole kilobytes with the remainder dropped.
        // The threshold works the same way: 1048576 gives 1024. getMemoryInfo keeps the raw byte
        // count.
        info.availMem = 1536000512L;
        info.threshold = 1024L * 1024;
        shadowOf((android.app.ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(1500000f, FFAPI.getAvailMemory(), 0f);
        assertEquals(1024f, FFAPI.getLowMemoryThreshold(), 0f);
        assertEquals(1536000512L, JsonParser.parseString(FFAPI.getMemoryInfo()).getAsJsonObject().get("availMem").getAsLong());

        File files = activity.getFilesDir();
        assertEquals(files.getAbsolutePath(), FFAPI.getInternalStorageAbsolutePath());
        JsonObject space = JsonParser.parseString(FFAPI.getInternalStorageDeviceSpace()).getAsJsonObject();
        assertEquals(files.getTotalSpace(), space.get("Total").getAsLong());
        assertTrue(JsonParser.parseString(FFAPI.getExternalStorageDeviceSpace()).getAsJsonObject().has("Free"));

        // Registers 100 total, 50 free and 40 available blocks, with ShadowStatFs's 4096-byte
        // blocks. Available storage is 40 × 4096 = 163840, so it is computed from the available
        // blocks, not the free ones; total storage is 100 × 4096 = 409600.
        ShadowStatFs.registerStats(files.getPath(), 100, 50, 40);
        assertEquals(4096L * 40, FFAPI.getAvailbleStorageByPath(files.getPath()));
        assertEquals(4096L * 100, FFAPI.getTotalStorageByPath(files.getPath()));
        assertTrue(FFAPI.checkFileExists(files.getPath()));
    }

    @Test
    public void batteryAndWifi() {
        // The level is EXTRA_LEVEL divided by EXTRA_SCALE: 45 / 100 = 0.45.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        activity.sendBroadcast(battery);
        idle();
        assertEquals(0.45f, FFAPI.getBatteryLevel(), 1e-6f);
        assertTrue(FFAPI.isBatteryCharging());
        // While reporting is off, a change updates the values FFAPI returns but sends no message.
        assertNull(sent("OnBatteryLevelChanged"));

        FFAPI.toggleBatteryReport(true);
        // This changes the same intent again: level 50 of 100 is reported as "0.5", and
        // discharging as "false". Reporting is switched off only after idle, so both messages have
        // already been recorded.
        activity.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        idle();
        FFAPI.toggleBatteryReport(false);
        assertEquals("false", sent("OnBatteryChargingChanged"));
        assertEquals("0.5", sent("OnBatteryLevelChanged"));

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Each Wi-Fi change is followed by an RSSI_CHANGED_ACTION broadcast and idle before the
        // level is read. An RSSI of -60 with Wi-Fi on falls in 0..1; with Wi-Fi off the level is
        // -1.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        info.setRssi(-60);
        shadowOf(wifi).setConnectionInfo(info);
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        idle();
        float level = FFAPI.getWifiSignalLevel();
        assertTrue(level >= 0 && level <= 1);
        wifi.setWifiEnabled(false);
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        idle();
        assertEquals(-1f, FFAPI.getWifiSignalLevel(), 0f);
    }

    @Test
    public void networkCallbacksAndDataConnectionState() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network is mobile, which FFAPI names "Cellular".
        assertEquals("Cellular", FFAPI.getNetworkType());
        assertFalse(FFAPI.isVPN());
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Op");
        assertEquals("Op", FFAPI.getNetworkOperatorName());

        // Registers two callbacks, one per transport, and each tags its JSON with Type WIFI or
        // Cellular.
        FFAPI.startMonitoringNetworks();
        Set<ConnectivityManager.NetworkCallback> monitored = shadowOf(cm).getNetworkCallbacks();
        assertEquals(2, monitored.size());
        Network network = ShadowNetwork.newInstance(100);
        // The callbacks are invoked directly with a made-up network, iterating over a copy instead
        // of the live set.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(monitored))
            callback.onAvailable(network);
        assertTrue(UnityPlayer.sentMessages.stream().anyMatch(m -> m[2].contains("\"Type\":\"WIFI\",\"Event\":\"available\"")));
        assertTrue(UnityPlayer.sentMessages.stream().anyMatch(m -> m[2].contains("\"Type\":\"Cellular\",\"Event\":\"available\"")));
        // The fd can't be wrapped on this JVM: its FileDescriptor has no "descriptor" field
        assertEquals("NO_FD", FFAPI.bindSocket(3, 0));

        // releaseNetworks leaves the monitoring callbacks registered, and only
        // stopMonitoringNetworks removes them.
        assertTrue(FFAPI.requestNetworks());
        FFAPI.releaseNetworks();
        assertEquals(monitored, shadowOf(cm).getNetworkCallbacks());
        FFAPI.stopMonitoringNetworks();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());

        FFAPI.startMonitoringVPN();
        ConnectivityManager.NetworkCallback vpn = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // A lost VPN network is reported with every capability and transport flag set to 0.
        vpn.onLost(network);
        assertEquals("{\"Type\":\"VPN\",\"Event\":\"lost\",\"Capability_Internet\":0,\"Capability_Validated\":0,\"Transport_Wifi\":0,\"Transport_Cellular\":0,\"Transport_VPN\":0}",
                sent("OnNetworkCallback"));
        FFAPI.stopMonitoringVPN();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // DATA_CONNECTED on LTE is reported as the generation and the state joined by "|", giving
        // "4G|connected".
        FFAPI.startMonitoringDataConnectionState();
        ((TelephonyCallback.DataConnectionStateListener) shadowOf(tm).getLastTelephonyCallback())
                .onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G|connected", sent("OnDataConnectionStateChanged"));
        FFAPI.stopMonitoringDataConnectionState();
    }

    @Test
    public void clipboardCopyAndRead() {
        FFAPI.copyStringToClipboard("code", "GIFT-123");
        assertEquals("GIFT-123", FFAPI.copyStringFromClipboard());
    }

    @Test
    public void permissionsAndDialogs() throws Exception {
        // checkPermission returns the PackageManager codes: -1 for denied and 0 for granted.
        assertEquals(-1, FFAPI.checkPermission(Manifest.permission.RECORD_AUDIO));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(0, FFAPI.checkPermission(Manifest.permission.RECORD_AUDIO));
        assertFalse(FFAPI.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE));

        // The dialog text is chosen from the permission. The tag "mic" is echoed back in whichever
        // button callback fires.
        FFAPI.showRequestPermissionRationaleAlertDialog(Manifest.permission.RECORD_AUDIO, true, "mic", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Microphone access lets you talk in voice chat.", shadowOf(dialog).getMessage().toString());
        // The click's message reaches Unity only after the main looper has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("mic", sent("onAlertDialogPositiveButtonClick"));

        FFAPI.showGotoApplicationDetailsSettingsAlertDialog(Manifest.permission.RECORD_AUDIO, "settings", true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("settings", sent("onAlertDialogNegativeButtonClick"));

        // The combined rationale dialog echoes its tag on a positive click in the same way.
        FFAPI.showRequestPermissionRationalesAlertDialog("all");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("all", sent("onAlertDialogPositiveButtonClick"));

        // from Unity's thread, which has no Looper
        Thread unity = new Thread(() -> FFAPI.showAlertDialog("Title", "Text", null, null, "OK", "plain"));
        // The dialog is requested from a thread with no Looper, so its display is handed to the
        // main thread, and idle shows it before it is looked up. Only the neutral button has text
        // here, so that is the one clicked.
        unity.start();
        unity.join();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("plain", sent("onAlertDialogNeutralButtonClick"));

        // The intent opens this app's details screen through a package: URI built from the app's
        // own package name.
        FFAPI.gotoApplicationDetailsSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.ixlevan.sigma", settings.getData().toString());
    }

    @Test
    public void intentsAndFiles() throws Exception {
        // A chooser activity is registered so the chooser intent that sendIntent starts can
        // resolve. The started intent is the chooser, and the share intent sits inside it as
        // EXTRA_INTENT.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, choose);
        assertTrue(FFAPI.sendIntent("Share", "text/plain", Intent.EXTRA_TEXT, false, "hello"));
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", shared.getStringExtra(Intent.EXTRA_TEXT));
        // With the stream flag true, the value is stored as a Uri parcelable. The trailing package
        // and class make the inner intent explicit.
        assertTrue(FFAPI.sendIntent("Share", "image/png", Intent.EXTRA_STREAM, true, "content://x/1", "com.example.chat", "com.example.chat.Share"));
        shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat.Share", shared.getComponent().getClassName());
        assertEquals("content://x/1", shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Each field of the JSON object becomes a string extra on the broadcast; the last
        // broadcast recorded is the one checked.
        FFAPI.sendBroadcast("com.example.chat", "com.example.chat.INVITE", "{\"room\":\"7\"}");
        idle();
        java.util.List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent invite = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.example.chat.INVITE", invite.getAction());
        assertEquals("7", invite.getStringExtra("room"));

        // A path under the files directory maps to the provider's "files" segment: authority, then
        // /files/, then the file name.
        File picture = new File(activity.getFilesDir(), "shot.png");
        assertEquals("content://com.ixlevan.sigma.fileprovider/files/shot.png",
                FFAPI.convertFilePathToUri(picture.getPath(), "com.ixlevan.sigma.fileprovider"));

        // Four bytes are enough for the insert. The result arrives off the main thread, and an
        // empty string means success. The MediaStore insert carries the given display name.
        FFAPI.saveImageToAlbum(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, "shot.png", "a shot");
        assertEquals("", await("onSaveImageToAlbumResult"));
        assertEquals("shot.png", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME));
    }

    @Test
    public void inAppReviewFailsWithoutPlay() throws Exception {
        // Without the Play review service the request fails, and the callback carries the failure
        // flag and the exception's class name.
        FFAPI.doInAppReview();
        JsonObject result = JsonParser.parseString(await("onInAppReviewCallback")).getAsJsonObject();
        assertTrue(result.get("RequestFailure").getAsBoolean());
        assertEquals("com.google.android.play.core.review.ReviewException", result.get("ExceptionType").getAsString());
    }

    @Test
    public void traceRouteToLoopback() throws Exception {
        // The trace runs on its own thread, so this loop only sleeps and never idles. The result
        // goes to the "__NetworkDetection__" object, not GameMain, and a loopback target gives a
        // single node that is itself.
        FFAPI.traceRoute("127.0.0.1", 3);
        String[] m = null;
        for (int i = 0; i < 500 && (m = UnityPlayer.lastMessage("OnTraceRouteCompleted")) == null; i++)
            Thread.sleep(20);
        assertEquals("__NetworkDetection__", m[0]);
        JsonObject result = JsonParser.parseString(m[2]).getAsJsonObject();
        assertEquals(1, result.getAsJsonArray("tracerouteNodeResults").size());
        assertEquals("127.0.0.1", result.getAsJsonArray("tracerouteNodeResults").get(0).getAsJsonObject().get("routeIp").getAsString());
    }

    @Test
    public void relaunchSchedulesTheLaunchIntentAndFinishes() {
        // relaunch schedules an alarm whose PendingIntent holds an intent filter-equal to the
        // launch intent, and then finishes the current activity.
        assertTrue(FFAPI.relaunch(1000));
        idle();
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent scheduled = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertTrue(scheduled.filterEquals(activity.getIntent()));
        assertTrue(activity.isFinishing());

        // the relaunched activity in the same process still reaches Unity, plugins' messages too
        controller.pause().stop().destroy();
        // A second activity is started from the scheduled intent in the same process after the
        // first is destroyed. A UnityMessenger send from there must still arrive and keep its own
        // "WebView" target.
        Robolectric.buildActivity(FFMainActivity.class, scheduled).setup();
        UnityMessenger.I().Send("WebView", "onPageFinished", "https://example.com/");
        assertEquals("WebView", UnityPlayer.lastMessage("onPageFinished")[0]);
    }

    /**
     * The platform Activity passes low-memory and trim calls on to its fragments from its own
     * onLowMemory and onTrimMemory. So calls rises only when FFMainActivity calls through to those
     * methods.
     */
    public static class MemoryWatcher extends Fragment {
        int calls;
        @Override public void onLowMemory() { calls++; }
        @Override public void onTrimMemory(int level) { calls++; }
    }

    @Test
    public void lowMemoryReachesPlatformOnlyWhenAllowed() {
        MemoryWatcher watcher = new MemoryWatcher();
        activity.getFragmentManager().beginTransaction().add(watcher, "w").commitNow();
        // When not allowed, both calls stop in the activity and the count stays 0. When allowed,
        // each one reaches the fragment, giving 2. The flag is switched off again before the
        // assertion, so it cannot stay on for later tests even if the assertion fails.
        FFAPI.setCanHandleLowMemory(false);
        activity.onLowMemory();
        activity.onTrimMemory(80);
        assertEquals(0, watcher.calls);
        FFAPI.setCanHandleLowMemory(true);
        activity.onLowMemory();
        activity.onTrimMemory(80);
        FFAPI.setCanHandleLowMemory(false);
        assertEquals(2, watcher.calls);
    }

    @Test
    public void rootAndEmulatorChecks() {
        // One light sensor is registered, and for this setup GetSensorInfo returns "100".
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertEquals("100", RootCheck.GetSensorInfo(activity));
        assertFalse(RootCheck.checkSuperuserApk());
        assertFalse(RootCheck.checkRootWhichSU());
        // In this environment these checks all come back negative, and readCpuInfo gives an empty
        // string.
        assertFalse(RootCheck.checkIsRealPhone());
        assertEquals("", RootCheck.readCpuInfo());
        // executeCommand returns the program's output lines, and null when the program cannot be
        // started.
        assertEquals(Arrays.asList("hi"), RootCheck.executeCommand(new String[]{"echo", "hi"}));
        assertNull(RootCheck.executeCommand(new String[]{"/no/such/tool"}));
        assertFalse(RootCheck.checkDeviceDebuggable());
        assertFalse(RootCheck.checkRootPathSU());
        // These three are only checked to run without throwing.
        RootCheck.checkBusybox();
        RootCheck.checkGetRootAuth();
        RootCheck.checkAccessRootData();
        assertTrue(new RootCheck().hasBlueTooth());
        // A null first argument gives null.
        assertNull(new RootCheck().getProvidersName(null, activity));
    }

    @Test
    public void errorPaths() {
        // A missing path and an empty string both give false.
        assertFalse(FFAPI.checkFileExists("/no/such/file"));
        assertFalse(FFAPI.checkFileExists(""));
        // A fresh test's clipboard holds nothing, and reading an explicitly cleared clipboard also
        // gives an empty string.
        assertEquals("", FFAPI.copyStringFromClipboard());
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        assertEquals("", FFAPI.copyStringFromClipboard());

        // CAMERA has no rationale text: the answer is a negative click at once, with no dialog
        FFAPI.showRequestPermissionRationaleAlertDialog(Manifest.permission.CAMERA, false, "cam", true);
        assertEquals("cam", sent("onAlertDialogNegativeButtonClick"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With 5 as the second argument, bindSocket answers "NO_NET" instead of throwing.
        assertEquals("NO_NET", FFAPI.bindSocket(3, 5));
    }
}
