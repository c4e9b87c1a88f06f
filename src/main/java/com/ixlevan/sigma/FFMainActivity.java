/*
 * Hosts the Unity player and relays Android lifecycle, key, permission, configuration, screenshot,
 * battery and Wi-Fi events to a webview manager, an exit dialog and Unity scripts. Every
 * Unity-bound message goes through FFSendToUnity, which drops it when there is no current Unity
 * activity or while this activity is being torn down. A static flag tracks teardown: onDestroy
 * sets it and the next onCreate clears it. onCreate stores the instance in FFAPI, registers the
 * battery and Wi-Fi receivers and parses the launch intent into FFAPI fields, and onNewIntent
 * parses later intents the same way. The screenshot observer lives from onStart to onStop, while
 * the receivers live from onCreate to onDestroy.
 */
package com.ixlevan.sigma;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.ixtefen.unity.webview.WebViewManager;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import core.AppContextHolder;

public class FFMainActivity extends UnityPlayerActivity {
    public static boolean FFDestroying() { return _FFDestroying; }
    /**
     * Sends a message to a named Unity object's method, passing param unchanged. It returns
     * without sending when there is no current Unity activity, during teardown, or when the object
     * or method name is null or empty.
     */
    public static void FFSendToUnity(String gameObject, String method, String param) {
        if (com.unity3d.player.UnityPlayer.currentActivity == null) {
            new StringBuilder()
                    .append(method)
                    .append(": UnityPlayer.currentActivity == null!")
            ;
            return;
        }
        if (FFDestroying()) {
            new StringBuilder()
                    .append(method)
                    .append(": FFMainActivity.FFDestroying()!")
            ;
            return;
        }

        if (gameObject != null && gameObject.length() > 0 && method != null && method.length() > 0) {
            UnityPlayer.UnitySendMessage(gameObject, method, param);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Immersive full-screen mode is applied each time the window is attached, once the decor
        // view and its insets controller belong to a window.
        setSystemUiVisibility();
    }

    @Override
    public void onBackPressed() {
        // while the webview shows a custom view, ignore the back press
        if (WebViewManager.isShowingCustomView()) {
            return;
        }
        // A true result from the exit dialog manager consumes the press, so the activity is not
        // finished; on false the default back handling runs.
        if (AppContextHolder.exitDialogManager.showExitDialog()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back and Escape are swallowed on both key down and key up while the webview shows a
        // custom view, so neither the superclass nor the Unity player sees them. All other keys go
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
        {
            if(WebViewManager.isShowingCustomView()){
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
        {
            if(WebViewManager.isShowingCustomView()){
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Gson serializes the whole Configuration by reflection, so the JSON keys sent to Unity
        // are Configuration's own field names.
        Gson gson = new Gson();
        String data = gson.toJson(newConfig);
        FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, "onMainActivityConfigurationChanged", data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // usingFCM always returns true, so this block always runs: an existing Unity player object
        // is quit and cleared before the superclass onCreate runs.
        final boolean usingFCM = usingFCM();
        if (usingFCM) {
            if (this.mUnityPlayer != null) {
                this.mUnityPlayer.quit();
                this.mUnityPlayer = null;
            }
        }

        super.onCreate(savedInstanceState);

        // The value comes from the application's manifest meta-data. It is an empty string when
        // the lookup fails and null when the key is absent, and both leave hardware acceleration
        // unchanged. The match against on ignores case.
        String hwacc = getMetaDataString("HwAcc");
        if (hwacc != null && hwacc.equalsIgnoreCase("on")) {
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );
        }
        WebViewManager.onActivityCreate(this);
        WebViewManager.setUnityMessenger(UnityMessenger.I());

        // static references; a new activity (recreated or relaunched in the same process) clears
        // the flag an earlier one's onDestroy set
        FFAPI.MainActivity = this;
        _FFDestroying = false;
        // Both watchers check their field first, so a second call does not register a second
        // receiver.
        watchBattery();
        watchWifi();

        // The launch intent is parsed last, after FFAPI.MainActivity points at this instance.
        handleIntent(this.getIntent());
    }

    @Override
    protected void onDestroy() {
        // Set first, so messages sent during teardown are dropped. The flag is static; the next
        // onCreate clears it.
        _FFDestroying = true;

        WebViewManager.onActivityDestroy(this);

        // Each receiver is unregistered in its own try block, so a failure on the battery receiver
        // does not skip the Wi-Fi one. A field is cleared only when unregistering succeeds.
        if (watcherOfBattery != null) {
            try {
                unregisterReceiver(watcherOfBattery);
                watcherOfBattery = null;
            } catch (Exception ex) {
                new StringBuilder()
                       .append("@FFMainActivity.onDestroy(): battery: ").append(ex.getMessage())
                ;
            }
        }
        if (watcherOfWifi != null) {
            try {
                unregisterReceiver(watcherOfWifi);
                watcherOfWifi = null;
            } catch (Exception ex) {
                new StringBuilder()
                    .append("@FFMainActivity.onDestroy(): wifi: ").append(ex.getMessage())
                ;
            }
        }

        // The superclass teardown runs last, after the webview and the receivers have been
        // released.
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Low-memory and trim callbacks reach the superclass only when FFAPI allows it; otherwise
        // they are ignored entirely.
        if (FFAPI.getCanHandleLowMemory()) {
            super.onLowMemory();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (usingFCM()) {
            try {
                // The new intent is forwarded to the Firebase messaging forwarding service as a
                // RECEIVE action with the same extras and data. The class is resolved by name at
                // run time, and a missing class or a refused service start is ignored.
                startService(new Intent(this, Class.forName("com.google.firebase.messaging.MessageForwardingService"))
                        .setAction("com.google.android.c2dm.intent.RECEIVE")
                        .putExtras(intent)
                        .setData(intent.getData()));
            } catch (ClassNotFoundException e) {
            } catch (IllegalStateException e) {
            }
        }

        // Intent parsing runs whether or not the forwarding above succeeded.
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebViewManager.onActivityPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // send data to unity
        RequestPermissionResult result = new RequestPermissionResult();
        result.RequestCode = requestCode;

        // Permissions and grant codes are paired by index. For example, permissions [CAMERA] with
        // grantResults [0] gives Results {CAMERA: 0}, where 0 is PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED.
        for (int i = 0; i < permissions.length; i++) {
            result.Results.put(permissions[i], grantResults[i]);
        }

        Gson gson = new Gson();
        String data = gson.toJson(result);
        FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, "onRequestPermissionsResult", data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        WebViewManager.onActivityResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Screenshot watching covers only the started period: it is registered here and removed in
        // onStop, so images added while the activity is stopped are not reported.
        watchScreenshot();

        WebViewManager.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unwatchScreenshot();

        WebViewManager.onActivityStop(this);
    }

    @Override
    public void onTrimMemory(final int level) {
        if (FFAPI.getCanHandleLowMemory()) {
            super.onTrimMemory(level);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // When the webview manager asks for it, focus changes do not reach the superclass.
        if (!WebViewManager.ignoreActivityWindowFocusChanged()) {
            super.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the webview manager and the share delegate before the superclass,
        // with no filtering on request code here.
        WebViewManager.onActivityResult(requestCode, resultCode, data);
        com.ixtefen.gmsdkunity.ShareDelegate.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the manifest meta-data string for key. It returns an empty string when the package
     * lookup fails or the app has no meta-data bundle, and null when the bundle lacks the key or
     * holds a non-string value.
     */
    private String getMetaDataString(String key) {
        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString(key);
        }
        catch(PackageManager.NameNotFoundException | NullPointerException e) {}

        return "";
    }

    private boolean usingFCM() {
        return true;
    }

    @SuppressLint("NewApi")
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.getData() != null) {
            FFAPI.OpenedByUrl = intent.getData().toString();
        }

        FFAPI.OpenedByNotifyType = intent.getIntExtra("SigmaNotifyType", -1);

        FFAPI.OpenedWithParams.clear();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.keySet() != null) {
            Gson gson = new Gson();
            for (String key : bundle.keySet()) {
                if (key == null) continue;

                Object value = bundle.get(key);
                if (value == null) continue;

                if (value instanceof String) {
                    FFAPI.OpenedWithParams.put(key, (String)value);
                    continue;
                }

                // Non-string values are stored as text. For example, an Integer 5 becomes 5 and a
                // String array becomes a JSON array. A value that Gson fails on is skipped and its
                // key is left out.
                if (value.getClass().isPrimitive()) {
                    FFAPI.OpenedWithParams.put(key, value.toString());
                }
                else {
                    try {
                        FFAPI.OpenedWithParams.put(key, gson.toJson(value));
                    }
                    catch (Throwable ex) {}
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private void _SplashScreen_31() {
        final View content = getWindow().getDecorView();
        content.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    content.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            }
        );

        getSplashScreen().setOnExitAnimationListener(
                new SplashScreen.OnExitAnimationListener() {
                    @Override
                    public void onSplashScreenExit(@NonNull SplashScreenView view) {
                        view.remove();
                    }
                }
        );
    }

    @SuppressWarnings("deprecation")
    private void _SplashScreen_Legacy() {
    }

    private void onTakenScreenshot(Uri uri) {
        FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, "onTakenScreenshot", uri != null ? uri.toString() : "");
    }

    /**
     * Hides the status and navigation bars. Below API 30 it uses the legacy flags and re-applies
     * them whenever the bars reappear. From API 30 it uses the insets controller, with bars that
     * show briefly on a swipe. Any throwable is swallowed, leaving the bars as they were.
     */
    private void setSystemUiVisibility() {
        try {
            int sdkVer = Build.VERSION.SDK_INT;
            if (sdkVer < Build.VERSION_CODES.R) {
                SYSTEM_UI_VISIBILITY = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                View v = this.getWindow().getDecorView();
                getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_VISIBILITY);
                v.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // restore full screen once the system bars come back
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_VISIBILITY);
                        }
                    }
                });
            }
            else if (sdkVer >= Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(false);
                getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
                getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } catch (Throwable ignored) {}
    }

    private void unwatchScreenshot() {
        // Clearing the field lets the next onStart register a fresh observer, because
        // watchScreenshot only registers when the field is null.
        if (_ScreenshotContentObserver != null) {
            getContentResolver().unregisterContentObserver(_ScreenshotContentObserver);
            _ScreenshotContentObserver = null;
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
     * state at once and FFAPI gets a reading without waiting for a change.
     */
    private void watchBattery() {
        if (watcherOfBattery == null) {
            try {
                watcherOfBattery = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        FFAPI.updateBattery(intent);
                    }
                };
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(watcherOfBattery, intentFilter);
            } catch (Exception ignored) {}
        }
    }

    private void watchScreenshot() {
        if (_ScreenshotContentObserver == null) {
            // The handler on the main looper makes onChange run on the main thread.
            _ScreenshotContentObserver = new ContentObserver(new Handler(getMainLooper())) {
                @SuppressLint("NewApi")
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);

                    final String VIDEO_MEDIA_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
                    if (VIDEO_MEDIA_URI.equals(uri.toString())) {
                        // ignore changes to the collection itself
                        return;
                    }

                    // send to unity
                    onTakenScreenshot(uri);
                }
            };

            // With notifyForDescendants set to true, changes to per-item URIs under the collection
            // also trigger onChange, not only changes to the collection URI itself.
            getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true,
                    _ScreenshotContentObserver
            );
        }
    }

    /**
     * Registers one receiver for signal-strength, network-state and Wi-Fi enabled-state changes
     * and hands each raw intent to FFAPI.updateWifi.
     */
    private void watchWifi() {
        if (watcherOfWifi == null) {
            try {
                watcherOfWifi = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        FFAPI.updateWifi(intent);
                    }
                };
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                registerReceiver(watcherOfWifi, intentFilter);
            } catch (Exception ignored) {}
        }
    }

    /**
     * The flag is static so that the static FFSendToUnity can read it without an instance.
     */
    private static boolean _FFDestroying = false;
    @SuppressLint("NewApi")
    private static int SYSTEM_UI_VISIBILITY;
    /**
     * Receivers are kept so that onDestroy can unregister them; null means not registered.
     */
    private BroadcastReceiver watcherOfBattery;
    private BroadcastReceiver watcherOfWifi;
    private String _LastScreenshotClue;
    /**
     * Non-null while the images observer is registered, between onStart and onStop.
     */
    private ContentObserver _ScreenshotContentObserver;
}
