package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import androidx.activity.ComponentActivity;

import app.activity.NewIntentListeners;
import core.AppContextHolder;
import result.ShareResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/** Custom Tabs for the web login: the host's onNewIntent hands the redirect to NewIntentListeners. */
@RunWith(RobolectricTestRunner.class)
public class CustomTabsLauncherTest {
    private final List<String> events = new ArrayList<>();
    private ActivityController<ComponentActivity> host;
    private CustomTabsLauncher launcher;

    @Before
    public void start() {
        AppContextHolder.initialize(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(ComponentActivity.class).setup();
        launcher = new CustomTabsLauncher(host.get());
        launcher.bind(new CustomTabsLauncher.CanceledListener() {
            @Override
            public void onResult(ShareResult<?> result) {
                events.add(result.isSuccess() ? "success " + result.getData() : "failure " + result.getError().getCode());
            }

            @Override
            public void onCanceled() {
                events.add("canceled");
            }
        });
    }

    private static void installBrowser() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ResolveInfo activity = new ResolveInfo();
        activity.activityInfo = new ActivityInfo();
        activity.activityInfo.packageName = "com.example.browser";
        activity.activityInfo.name = "Browser";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), activity);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.browser";
        service.serviceInfo.name = "TabsService";
        pm.addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService").setPackage("com.example.browser"), service);
    }

    @Test
    public void redirectAfterTheTabReportsSuccess() {
        installBrowser();
        launcher.launchUrl("https://auth.example.test/login", new androidx.browser.customtabs.CustomTabsIntent.Builder());
        Intent tab = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("com.example.browser", tab.getPackage());
        assertEquals("https://auth.example.test/login", tab.getDataString());

        host.pause();
        NewIntentListeners.dispatch(host.get(), new Intent(Intent.ACTION_VIEW, Uri.parse("sigma://redirect?code=42")));
        host.resume();
        assertEquals(List.of("success sigma://redirect?code=42"), events);
    }

    @Test
    public void resumeWithoutRedirectCancels() {
        installBrowser();
        launcher.launchUrl("https://auth.example.test/login", new androidx.browser.customtabs.CustomTabsIntent.Builder());
        host.pause();
        host.resume();
        assertEquals(List.of("canceled"), events);
    }

    @Test
    public void noBrowserFails() {
        assertFalse(CustomTabsLauncher.Companion.hasBrowser(host.get()));
        launcher.launchUrl("https://auth.example.test/login", new androidx.browser.customtabs.CustomTabsIntent.Builder());
        assertEquals(List.of("failure -5"), events);
        assertTrue(shadowOf(host.get()).getNextStartedActivity() == null);
    }
}
