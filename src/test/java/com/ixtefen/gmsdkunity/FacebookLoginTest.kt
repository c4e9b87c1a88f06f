package com.ixtefen.gmsdkunity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.internal.FacebookInitProvider
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.ixtefen.gmsdkunity.features.FacebookLoggerDelegate
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.SdkBackend
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FacebookLoginTest {
    private lateinit var host: Activity
    private val started = mutableListOf<Activity>()

    @Before
    fun setUp() {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = host
        SdkUnity.init(true)
        LoginDelegate::class.java.getDeclaredField("accountManager").apply { isAccessible = true }.set(null, null)
        com.ixtefen.sdk.android.login.LoginManager2.setSession(null)
        SdkUnity.overrideHost(SdkBackend.start())
        SdkUnity.overrideOAuthHost(SdkBackend.start())
        UnityPlayer.sentMessages.clear()
    }

    /** Runs the main looper and starts the SDK's own activities (not Facebook's) until [done] holds. */
    private fun until(done: () -> Boolean) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out " + app.peekNextStartedActivity() + " " + started + " " + UnityPlayer.sentMessages.map { it.toList() }, System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            app.peekNextStartedActivity()?.takeIf { it.component?.className?.startsWith("com.ixtefen") == true }?.let { i ->
                app.nextStartedActivity
                started += Robolectric.buildActivity(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i).setup().get()
            }
            Thread.sleep(20)
        }
    }

    private fun message(method: String): String? = UnityPlayer.lastMessage(method)?.get(2)

    private fun fbToken(expires: Date) = AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "fb-user-1",
        listOf("public_profile"), null, null, null, expires, null, null)

    /** Job 2: a current Facebook token is exchanged with the backend; logout signs out of Facebook. */
    @Test
    fun currentTokenLogsInAndLogoutSignsOut() {
        AccessToken.setCurrentAccessToken(fbToken(Date(System.currentTimeMillis() + 3_600_000)))
        val delegate = LoginDelegate()
        delegate.login(3)
        until { message("OnLogin") != null }
        assertTrue(message("OnLogin")!!, message("OnLogin")!!.contains("\"loginPlatform\":3"))

        delegate.logout()
        until { message("OnLogout") != null }
        assertNull(AccessToken.getCurrentAccessToken())
    }

    /** Job 2: app events go to the SDK's logger. */
    @Test
    fun loggerDelegateReachesAppEvents() {
        FacebookLoggerDelegate.enableAutoLog(false)
        FacebookLoggerDelegate.enableCollectAdvertiserID(false)
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled())
        assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled())
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        FacebookLoggerDelegate.logEvent("level_up", 2.0, Bundle().apply { putString("level", "3") })
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("level_up") })
    }

    /** Without a token the SDK's login activity opens; its error reaches Unity as a failed login. */
    @Test
    fun facebookErrorFailsTheLogin() {
        AccessToken.setCurrentAccessToken(null)
        LoginDelegate().login(3)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        until { app.peekNextStartedActivity()?.component?.className == "com.facebook.FacebookActivity" }
        val fbIntent = app.nextStartedActivity
        val error = LoginClient.Result.createErrorResult(null, "server_error", "boom")
        shadowOf(started.last()).receiveResult(fbIntent, Activity.RESULT_OK, Intent().putExtra(LoginFragment.RESULT_KEY, error))
        until { message("OnLogin") != null }
        assertTrue(message("OnLogin")!!, message("OnLogin")!!.contains("\"resultCode\":3001"))
    }
}
