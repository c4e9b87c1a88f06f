// Stand-in for the Unity web-view plugin's WebViewManager (the plugin is not in the tree).
// It shows no web view: it keeps the host activity and the messenger, and never shows a custom view.
package com.ixtefen.unity.webview;

import android.app.Activity;
import android.content.Intent;

public class WebViewManager {
    private static Activity activity;
    private static IUnityMessenger messenger;

    public static void onActivityCreate(Activity a) { activity = a; }

    public static void onActivityDestroy(Activity a) { if (activity == a) activity = null; }

    public static void onActivityPause(Activity a) { }

    public static void onActivityResume(Activity a) { }

    public static void onActivityStart(Activity a) { }

    public static void onActivityStop(Activity a) { }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) { }

    public static void setUnityMessenger(IUnityMessenger m) { messenger = m; }

    public static boolean isShowingCustomView() { return false; }

    public static boolean ignoreActivityWindowFocusChanged() { return false; }
}
