/*
 * Drives CustomTabsLauncher under Robolectric against a resumed ComponentActivity. Each listener
 * callback is recorded as a string, so a test can compare the whole sequence. A browser is faked
 * through the shadow PackageManager. The tests cover a redirect arriving while the tab is open, a
 * return with no redirect, and no browser at all.
 */
package app.browser

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import androidx.activity.ComponentActivity
import app.activity.NewIntentListeners
import core.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import result.ShareResult

/** Custom Tabs for the web login: the host's onNewIntent hands the redirect to NewIntentListeners. */
@RunWith(RobolectricTestRunner::class)
class CustomTabsLauncherTest {
    private val events = mutableListOf<String>()
    private lateinit var host: ActivityController<ComponentActivity>
    private lateinit var launcher: CustomTabsLauncher

    @Before
    fun start() {
        AppContextHolder.initialize(RuntimeEnvironment.getApplication())
        // setup() takes the activity through create, start and resume, so the later pause and
        // resume are real lifecycle changes.
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        launcher = CustomTabsLauncher(host.get())
        launcher.bind(object : CustomTabsLauncher.CanceledListener {
            override fun onResult(result: ShareResult<*>) {
                events += if (result.isSuccess) "success ${result.data}" else "failure ${result.error?.code}"
            }

            override fun onCanceled() {
                events += "canceled"
            }
        })
    }

    private fun installBrowser() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // One package both resolves http VIEW intents and offers the Custom Tabs service, which is
        // what makes it count as a usable browser.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" }
        })
        pm.addResolveInfoForIntent(
            Intent("android.support.customtabs.action.CustomTabsService").setPackage("com.example.browser"),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.browser"; name = "Tabs" } })
    }

    @Test
    fun redirectAfterTheTabReportsSuccess() {
        installBrowser()
        launcher.launchUrl("https://auth.example.test/login")
        val tab = shadowOf(host.get()).nextStartedActivity
        assertEquals("com.example.browser", tab.getPackage())
        assertEquals("https://auth.example.test/login", tab.dataString)

        // The pause and resume mirror the host going behind the tab and coming back. The redirect
        // arrives in between, and exactly one success event carrying the redirect URI must follow.
        host.pause()
        NewIntentListeners.dispatch(host.get(), Intent(Intent.ACTION_VIEW, Uri.parse("sigma://redirect?code=42")))
        host.resume()
        assertEquals(listOf("success sigma://redirect?code=42"), events)
    }

    @Test
    fun resumeWithoutRedirectCancels() {
        installBrowser()
        launcher.launchUrl("https://auth.example.test/login")
        host.pause()
        // Coming back without any redirect is reported as a cancel, not a failure.
        host.resume()
        assertEquals(listOf("canceled"), events)
    }

    @Test
    fun noBrowserFails() {
        // No resolve infos are added here, so no browser is found; launchUrl reports the failure
        // through the listener and starts nothing.
        assertFalse(CustomTabsLauncher.hasBrowser(host.get()))
        launcher.launchUrl("https://auth.example.test/login")
        assertEquals(listOf("failure -5"), events)
        assertNull(shadowOf(host.get()).nextStartedActivity)
    }
}
