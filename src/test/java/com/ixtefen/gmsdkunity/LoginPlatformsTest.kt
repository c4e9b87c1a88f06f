/*
 * Exercises the platform-specific login paths through LoginDelegate, LoginUIFeature and
 * LoginManager under Robolectric, with SdkBackend serving both hosts. setUp resets the same static
 * SDK state as the delegate tests and also runs FacebookInitProvider, so the Facebook SDK is
 * initialised. Activities in the SDK's own package are built and kept in started, so tests can
 * reach the activity that will receive a result. Intents for other apps, such as Facebook's
 * activity, a browser or the document picker, are taken by nextOtherApp and answered by hand.
 * Results are read as the last Unity message for a method name, so tests clear sentMessages before
 * a second round.
 */
package com.ixtefen.gmsdkunity

import android.app.Activity
import android.app.DialogFragment
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.internal.FacebookInitProvider
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.ixlevan.sigma.R
import com.ixtefen.gmsdkunity.features.FacebookLoggerDelegate
import com.ixtefen.sdk.android.login.facebook.model.FacebookLoginParams
import com.ixtefen.sdk.android.login.facebook.model.FacebookPermission
import com.ixtefen.gmsdkunity.features.LoginUIFeature
import com.ixtefen.sdk.android.login.LoginManager
import com.ixtefen.sdk.android.login.LoginManager2
import com.ixtefen.sdk.android.login.guest.AccountAuthenticatorService
import com.ixtefen.sdk.android.login.guest.backup.GuestCloudBackupAgent
import com.ixtefen.sdk.android.login.ui.widget.SparseLayout
import com.ixtefen.sdk.android.login.web.model.WebLoginParams
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.SdkBackend
import java.io.File
import java.net.URL
import java.util.Date

/** The login dialog, Facebook, Google web login, the web view login and guest find-back. */
@RunWith(RobolectricTestRunner::class)
class LoginPlatformsTest {
    private lateinit var host: Activity
    /**
     * A shadow of the application, fetched again on every read. It holds the queue of activities
     * started through it.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Controllers of the launched SDK activities, in start order. started.last() is the newest,
     * which is usually the activity that launched the outside intent and receives its result.
     */
    private val started = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Initialises the Facebook SDK, so FacebookSdk.getApplicationId and AccessToken work in
        // the Facebook tests.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = host
        SdkUnity.init(true)
        LoginDelegate::class.java.getDeclaredField("accountManager").apply { isAccessible = true }.set(null, null)
        LoginManager2.setSession(null)
        SdkUnity.overrideHost(SdkBackend.start())
        SdkUnity.overrideOAuthHost(SdkBackend.start())
        synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.clear() }
    }

    /** Runs the main looper and starts the SDK's own activities (not other apps') until [done] holds. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            // Only intents for classes under the SDK's package are launched, and other apps'
            // intents stay queued for nextOtherApp. Because the head is peeked first, a foreign
            // intent at the head blocks later ones until it is taken.
            app.peekNextStartedActivity()?.takeIf { it.component?.className?.startsWith("com.ixtefen") == true }?.let { i ->
                app.nextStartedActivity
                started += Robolectric.buildActivity(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i).setup()
            }
            Thread.sleep(20)
        }
    }

    private fun message(method: String): String? = synchronized(UnityPlayer.sentMessages) { UnityPlayer.lastMessage(method)?.get(2) }

    private fun nextOtherApp(): Intent {
        // Keeps launching SDK activities until the head of the queue is meant for another app,
        // then removes that intent and returns it.
        until { app.peekNextStartedActivity()?.let { it.component?.className?.startsWith("com.ixtefen") != true } == true }
        return app.nextStartedActivity
    }

    /** The user at the stand-in's sign-in page: the page sends the browser on to this URL. */
    private fun signInAt(url: String) = Regex("url=([^\"]+)").find(URL(url).readText())!!.groupValues[1]

    /**
     * Registers a browser package with a VIEW activity for http and https and a Custom Tabs
     * service. Without them the web login with platform 8 fails as unsupported, as
     * googleWebLoginCancelledOrWithoutBrowser shows.
     */
    private fun installBrowser() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val browser = ComponentName("org.browser", "org.browser.Main")
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https")
        })
        val tabs = ComponentName("org.browser", "org.browser.Tabs")
        pm.addServiceIfNotPresent(tabs)
        // Apps find a browser with Custom Tabs support through this service action.
        pm.addIntentFilterForService(tabs, IntentFilter("android.support.customtabs.action.CustomTabsService"))
    }

    /** The dialog lists the platforms; a click logs in (guest), closing gives user-cancelled. */
    @Test
    fun loginDialogLogsInAndCancels() {
        val feature = LoginUIFeature()
        // Two platforms, each with an empty string. The first icon belongs to platform 4, so
        // clicking it must log in with loginPlatform 4.
        feature.ShowLoginDialog(1, intArrayOf(4, 17), arrayOf("", ""))
        var dialog: DialogFragment? = null
        // The fragment is looked up by its tag and is usable only once its view exists.
        until { dialog = host.fragmentManager.findFragmentByTag("BrineFenDialog") as DialogFragment?; dialog?.view != null }
        val icons = dialog!!.view!!.requireViewById<SparseLayout>(R.id.platform_icons)
        assertTrue(icons.childCount >= 2)
        icons.getChildAt(0).performClick()
        until { message("OnLogin") != null }
        assertTrue(message("OnLogin")!!, message("OnLogin")!!.contains("\"loginPlatform\":4"))

        UnityPlayer.sentMessages.clear()
        feature.ShowLoginDialog(2, intArrayOf(4), arrayOf(""))
        until { (host.fragmentManager.findFragmentByTag("BrineFenDialog") as DialogFragment?)?.view != null }
        (host.fragmentManager.findFragmentByTag("BrineFenDialog") as DialogFragment).view!!
            .requireViewById<View>(R.id.close_button).performClick()
        until { message("OnLogin") != null }
        assertTrue(message("OnLogin")!!, message("OnLogin")!!.contains("\"resultCode\":3010"))
    }

    /** Closed while a login waits in the browser: that login's late end does not reach the next dialog. */
    @Test
    fun closedDialogDoesNotReplayALateLogin() {
        installBrowser()
        val feature = LoginUIFeature()
        // Platform 8 goes out to the browser. While that login waits, the dialog is closed, and
        // then the waiting activity is resumed without a redirect.
        feature.ShowLoginDialog(1, intArrayOf(8), arrayOf(""))
        until { (host.fragmentManager.findFragmentByTag("BrineFenDialog") as DialogFragment?)?.view != null }
        val google = host.fragmentManager.findFragmentByTag("BrineFenDialog") as DialogFragment
        google.view!!.requireViewById<SparseLayout>(R.id.platform_icons).getChildAt(0).performClick()
        nextOtherApp()
        google.view!!.requireViewById<View>(R.id.close_button).performClick()
        started.last().pause().resume()
        // Idling lets any late result of the first login be posted before the clear. The OnLogin
        // checked afterwards must then come from the second dialog's platform 4.
        shadowOf(Looper.getMainLooper()).idle()
        UnityPlayer.sentMessages.clear()
        feature.ShowLoginDialog(1, intArrayOf(4), arrayOf(""))
        until { (host.fragmentManager.findFragmentByTag("BrineFenDialog") as DialogFragment?)?.view != null }
        (host.fragmentManager.findFragmentByTag("BrineFenDialog") as DialogFragment).view!!
            .requireViewById<SparseLayout>(R.id.platform_icons).getChildAt(0).performClick()
        until { message("OnLogin") != null }
        assertTrue(message("OnLogin")!!, message("OnLogin")!!.contains("\"loginPlatform\":4"))
    }

    /** The username/password dialog names the empty field and sends nothing. */
    @Test
    fun emptyFieldsAreReported() {
        LoginDelegate().login(17)
        // Polled, since the dialog appears only after the looper runs.
        until { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.accountInput) != null }
        val d = ShadowDialog.getLatestDialog()
        // An empty account is reported first. Once an account is set, the missing password is
        // reported, and the dialog stays shown throughout.
        d.findViewById<View>(R.id.submitButton)!!.performClick()
        assertEquals("Enter your account name", ShadowToast.getTextOfLatestToast())
        d.findViewById<EditText>(R.id.accountInput)!!.setText("ann")
        d.findViewById<View>(R.id.submitButton)!!.performClick()
        assertEquals("Enter your password", ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)
    }

    /** A current Facebook token is exchanged with the backend; logout signs out of Facebook. */
    @Test
    fun facebookTokenLogsInAndLogoutSignsOut() {
        // A current token with an hour to run is what platform 3 exchanges with the backend.
        AccessToken.setCurrentAccessToken(AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "fb-user-1",
            listOf("public_profile"), null, null, null, Date(System.currentTimeMillis() + 3_600_000), null, null))
        val delegate = LoginDelegate()
        delegate.login(3)
        until { message("OnLogin") != null }
        assertTrue(message("OnLogin")!!, message("OnLogin")!!.contains("\"loginPlatform\":3"))
        // a second login finds the stored token expired and refreshes it through Facebook's strategy
        LoginManager2.saveAuthToken(LoginManager2.getAuthToken()!!.apply { expiryTimeInSeconds = 1 })
        // Drops the cached manager and session, so the next login reads the expired stored token.
        LoginDelegate::class.java.getDeclaredField("accountManager").apply { isAccessible = true }.set(null, null)
        LoginManager2.setSession(null)
        // Counting exchanges before and after proves the refresh made exactly one new call to
        // /oauth/facebook/token.
        val exchanges = SdkBackend.calls.count { it.contains("/oauth/facebook/token") }
        UnityPlayer.sentMessages.clear()
        delegate.login(3)
        until { message("OnLogin") != null }
        assertTrue(LoginManager2.getAuthToken()!!.expiryTimeInSeconds > System.currentTimeMillis() / 1000)
        assertEquals(exchanges + 1, SdkBackend.calls.count { it.contains("/oauth/facebook/token") })
        delegate.logout()
        until { message("OnLogout") != null }
        // Logout must also clear Facebook's current access token.
        assertNull(AccessToken.getCurrentAccessToken())
    }

    /** App events go to the SDK's logger. */
    @Test
    fun facebookLoggerReachesAppEvents() {
        // Both switches must pass through to FacebookSdk.
        FacebookLoggerDelegate.enableAutoLog(false)
        FacebookLoggerDelegate.enableCollectAdvertiserID(false)
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled())
        assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled())
        // Debug mode plus the APP_EVENTS behavior makes the logged event visible in ShadowLog.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        FacebookLoggerDelegate.logEvent("level_up", 2.0, Bundle().apply { putString("level", "3") })
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("level_up") })
    }

    /** The permissions Unity names for platform 3 reach the Facebook login's params. */
    @Test
    fun unityFacebookPermissionsReachTheParams() {
        // The numbers 1 and 2 must become EMAIL and FRIENDS, in order. Platform 3 must also yield
        // FacebookLoginParams.
        val params = LoginDelegate.parseLoginParams("{\"platform\":3,\"androidFacebookPermissions\":[1,2]}")
        assertEquals(listOf(FacebookPermission.EMAIL, FacebookPermission.FRIENDS), (params as FacebookLoginParams).permissions)
    }

    /** Without a token the SDK's login activity opens; its error reaches Unity as a failed login. */
    @Test
    fun facebookErrorFailsTheLogin() {
        // With no current token, login has to go out to Facebook's activity.
        AccessToken.setCurrentAccessToken(null)
        LoginDelegate().login(3)
        val fbIntent = nextOtherApp()
        assertEquals("com.facebook.FacebookActivity", fbIntent.component?.className)
        // The error result is handed back with RESULT_OK under LoginFragment.RESULT_KEY. The SDK
        // must turn it into resultCode 3001.
        val error = LoginClient.Result.createErrorResult(null, "server_error", "boom")
        // started.last() is the SDK activity that launched the Facebook intent, so the result is
        // delivered there.
        shadowOf(started.last().get()).receiveResult(fbIntent, Activity.RESULT_OK, Intent().putExtra(LoginFragment.RESULT_KEY, error))
        until { message("OnLogin") != null }
        assertTrue(message("OnLogin")!!, message("OnLogin")!!.contains("\"resultCode\":3001"))
    }

    /** Custom Tabs open the auth page; its redirect, as a new intent, logs in; logout runs the sign-out step. */
    @Test
    fun googleWebLoginThroughCustomTabs() {
        installBrowser()
        val delegate = LoginDelegate()
        delegate.login(8)
        // The auth page must go to the installed browser package. tab.dataString is that page's
        // URL.
        val tab = nextOtherApp()
        assertEquals("org.browser", tab.`package`)
        val proxy = started.last()
        // A paused activity receives the redirect as a new intent and then resumes, which is the
        // order Android uses when the browser hands a URL back.
        proxy.pause()
        proxy.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(signInAt(tab.dataString!!))))
        proxy.resume()
        until { message("OnLogin") != null }
        assertTrue(message("OnLogin")!!, message("OnLogin")!!.contains("\"loginPlatform\":8"))
        delegate.logout()
        until { message("OnLogout") != null }
        assertTrue(message("OnLogout")!!, message("OnLogout")!!.contains("\"resultCode\":0"))
    }

    /** Coming back from the browser without a redirect cancels; with no browser the login is unsupported. */
    @Test
    fun googleWebLoginCancelledOrWithoutBrowser() {
        // With no browser installed, platform 8 must fail at once with -8.
        LoginDelegate().login(8)
        until { message("OnLogin") != null }
        assertTrue(message("OnLogin")!!, message("OnLogin")!!.contains("\"resultCode\":-8"))

        installBrowser()
        UnityPlayer.sentMessages.clear()
        LoginDelegate().login(8)
        nextOtherApp()
        // Resuming the activity with no new intent stands for returning from the browser without a
        // redirect, which must be reported as 3010.
        started.last().pause().resume()
        until { message("OnLogin") != null }
        assertTrue(message("OnLogin")!!, message("OnLogin")!!.contains("\"resultCode\":3010"))
    }

    /** Params with a page title open the web view login; the redirect it sees becomes a token. */
    @Test
    fun webViewLogin() {
        // LoginManager is built on the host activity directly, and a new LoginDelegate receives
        // the callback.
        LoginManager(host).loginWithParams(WebLoginParams("Sign in", 8), LoginDelegate())
        until { started.any { it.get() is com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity } }
        val web = started.last().get()
        val view = web.findViewById<WebView>(R.id.web_view)!!
        // The web view's last loaded URL is the sign-in page. signInAt turns it into the redirect
        // that the page would follow.
        val redirect = Uri.parse(signInAt(shadowOf(view).lastLoadedUrl))
        // The client must claim the redirect by returning true, then finish the activity with a
        // result.
        assertTrue(view.webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl() = redirect
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }))
        until { web.isFinishing }
        // The activity before the web one in started launched it for a result. Its pending intent
        // and the web activity's result are handed to it explicitly.
        val proxy = started[started.size - 2].get()
        shadowOf(proxy).receiveResult(shadowOf(proxy).nextStartedActivityForResult.intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        until { message("OnLogin") != null }
        assertTrue(message("OnLogin")!!, message("OnLogin")!!.contains("\"loginPlatform\":8"))
    }

    /** A picked backup file restores the guest; a cancelled picker reports an error. */
    @Test
    fun findBackGuestFromBackupFile() {
        // The backup file holds the guest's uid and password as JSON in the app's files directory.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "guest.bak").apply { writeText("{\"uid\":\"1000000777\",\"password\":\"pw-777\"}") }
        val delegate = LoginDelegate()
        delegate.findBackGuest()
        val picker = nextOtherApp()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // The picker's answer is a file URI for that backup.
        shadowOf(started.last().get()).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until { message("OnFindBackGuestResult") != null }
        assertTrue(message("OnFindBackGuestResult")!!, message("OnFindBackGuestResult")!!.contains("\"uid\":\"1000000777\""))
        assertEquals("1000000777", delegate.getGuestUID())

        // After the guest is deleted, a cancelled picker must still send a result, and that result
        // must not carry the deleted uid.
        delegate.deleteGuest()
        UnityPlayer.sentMessages.clear()
        delegate.findBackGuest()
        val again = nextOtherApp()
        shadowOf(started.last().get()).receiveResult(again, Activity.RESULT_CANCELED, null)
        until { message("OnFindBackGuestResult") != null }
        assertFalse(message("OnFindBackGuestResult")!!.contains("1000000777"))
    }

    /** A guest login asks for a backup; the authenticator service is declared and binds. */
    @Test
    fun guestBackupAndAuthenticator() {
        LoginDelegate().login(4)
        until { message("OnLogin") != null }
        // The manifest must name the guest backup agent.
        assertEquals(GuestCloudBackupAgent::class.java.name, RuntimeEnvironment.getApplication().applicationInfo.backupAgentName)
        val pm = RuntimeEnvironment.getApplication().packageManager
        val bind = Intent("android.accounts.AccountAuthenticator").setPackage(host.packageName)
        // single() requires exactly one authenticator service in the app's package. Its metadata
        // must point at R.xml.authenticator.
        val info = pm.queryIntentServices(bind, PackageManager.GET_META_DATA).single().serviceInfo
        assertEquals(R.xml.authenticator, info.metaData.getInt("android.accounts.AccountAuthenticator"))
        // Binding the service must return a binder.
        assertNotNull(Robolectric.setupService(AccountAuthenticatorService::class.java).onBind(bind))
    }
}
