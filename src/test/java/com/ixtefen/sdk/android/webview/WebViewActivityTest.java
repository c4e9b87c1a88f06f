/*
 * Checks WebViewActivity under Robolectric: it loads the URL from its intent, drives its back,
 * forward, reload and close buttons, hands file-chooser picks back to the page, and finishes with
 * an error when its URL or params are missing. The results list collects every result the activity
 * finishes with, and picked collects every answer given to the page's file-chooser callback. Both
 * are instance fields, new for each test, so indexes 0 and 1 refer to that test's own starts and
 * answers.
 */
package com.ixtefen.sdk.android.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;

import com.ixlevan.sigma.R;
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams;
import com.ixtefen.sdk.android.webview.ui.WebViewActivity;

import app.activity.ResultFinisher;
import app.browser.AppWebView;
import core.AppContextHolder;
import errors.ErrorReason;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The in-app web view, started by its intent through ResultFinisher as the SDK's proxies are. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Results handed to ResultFinisher's callback, in the order the started activities finished.
     */
    private final List<ActivityResult> results = new ArrayList<>();
    /**
     * Each value the page's file-chooser callback received; a null entry means no chooser was
     * shown.
     */
    private final List<Uri[]> picked = new ArrayList<>();

    @Before
    public void init() {
        // AppContextHolder gets the application before any activity is built.
        AppContextHolder.initialize(RuntimeEnvironment.getApplication());
    }

    private WebViewActivity start(String url, WebViewFullscreenParams params) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent(caller, WebViewActivity.class)
                .putExtra("extra_target_key", url).putExtra("extra_params", params);
        // ResultFinisher.launch starts the intent from caller and forwards the eventual result to
        // results::add; the started intent is then built into the activity by hand, since
        // Robolectric only records starts.
        ResultFinisher.Companion.launch(caller, intent, results::add);
        Intent started = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Minimal chooser params: multiple images, no capture, no title or filename hint; createIntent
     * gives the GET_CONTENT image intent the picker in the second test is registered for.
     */
    private static class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN_MULTIPLE; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    private void showFileChooser(AppWebView web) {
        // picked::add serves as the page's callback, so each answer from the chooser is appended
        // to picked.
        web.getWebChromeClient().onShowFileChooser(web, picked::add, new Params());
    }

    @Test
    public void opensUrlNavigatesAndCloses() {
        WebViewActivity a = start("https://example.test/a", new WebViewFullscreenParams());
        AppWebView web = a.findViewById(R.id.webView);
        ShadowWebView sw = shadowOf(web);
        assertEquals("https://example.test/a", sw.getLastLoadedUrl());
        // Two history entries and the page-load callbacks give the activity a history to go back
        // in, which enables the back button.
        sw.pushEntryToHistory("https://example.test/a");
        sw.pushEntryToHistory("https://example.test/b");
        sw.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl("https://example.test/b");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.navigation_back).isEnabled());
        click(a, R.id.navigation_back);
        click(a, R.id.navigation_forward);
        click(a, R.id.navigation_reload);
        // Each button press reaches the web view exactly once.
        assertEquals(1, sw.getGoBackInvocations());
        assertEquals(1, sw.getGoForwardInvocations());
        assertEquals(1, sw.getReloadInvocations());

        click(a, R.id.navigation_close);
        assertTrue(a.isFinishing());
        // Closing finishes with RESULT_OK, delivered through ResultFinisher into results.
        assertEquals(Activity.RESULT_OK, results.get(0).getResultCode());
    }

    @Test
    public void fileChooserReturnsPickedFiles() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.files";
        picker.activityInfo.name = "Picker";
        // Registering an app for the GET_CONTENT image intent lets the chooser be shown; without
        // it the callback is answered with null, as the last test checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, picker);
        WebViewActivity a = start("https://example.test/upload", new WebViewFullscreenParams());
        AppWebView web = a.findViewById(R.id.webView);

        showFileChooser(web);
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // Two URIs in the result's ClipData come back to the page in the same order.
        ClipData clip = ClipData.newRawUri(null, Uri.parse("content://files/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://files/2")));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1"), Uri.parse("content://files/2")}, picked.get(0));

        // Cancelled: an empty pick, so the page's input is released.
        showFileChooser(web);
        chooser = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[0], picked.get(1));
    }

    @Test
    public void missingUrlOrParamsOrPickerFail() {
        // A null URL finishes the activity at once with RESULT_CANCELED and an ErrorReason of code
        // -2 under extra_error.
        WebViewActivity a = start(null, new WebViewFullscreenParams());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, results.get(0).getResultCode());
        ErrorReason error = (ErrorReason) results.get(0).getData().getSerializableExtra("extra_error");
        assertEquals(-2, error.getCode());

        // A null params extra fails the same way, as the second result.
        assertTrue(start("https://example.test/a", null).isFinishing());
        assertEquals(-2, ((ErrorReason) results.get(1).getData().getSerializableExtra("extra_error")).getCode());

        // Started by its intent alone (nothing in the code starts it), it finishes with no one to tell.
        Intent plain = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("extra_params", new WebViewFullscreenParams());
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, plain).setup().get().isFinishing());

        // No app picks files: the chooser is answered with null at once.
        a = start("https://example.test/upload", new WebViewFullscreenParams());
        showFileChooser(a.findViewById(R.id.webView));
        // Only the one null answer is recorded, since picked is new for this test.
        assertEquals(1, picked.size());
        assertNull(picked.get(0));
    }
}
