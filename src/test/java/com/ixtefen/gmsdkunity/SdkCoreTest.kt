/*
 * Robolectric tests for SdkUnity's core surface: startup through the manifest's
 * InitializationProvider, config setters and getters, the exit-dialog hook on back press, and
 * device-id requests against a local backend from SdkBackend.start(). setUp sets the privacy
 * status to 0 and clears androidx.startup's singleton before running the provider. Every test
 * therefore starts with the initializers freshly run and no consent given.
 * UnityPlayer.currentActivity is set before SdkUnity.init. Setter effects are checked through
 * shared holders such as AppContextHolder.config rather than through return values.
 */
package com.ixtefen.gmsdkunity

import android.app.Activity
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import app.deviceid.DeviceIdApi
import app.network.call.ModuleRegistry
import app.network.call.ModuleType
import com.ixtefen.gmsdkunity.utils.UnityMessage
import com.ixlevan.sigma.FFMainActivity
import com.unity3d.player.UnityPlayer
import core.AppContextHolder
import core.ListenerRegistry
import errors.ErrorCodes
import errors.ErrorReason
import errors.mapResult
import io.sentry.Sentry
import kotlinx.coroutines.runBlocking
import listener.SentryListener
import logging.LogListener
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
import registry.ApiPaths
import result.ShareResult
import standin.SdkBackend

@RunWith(RobolectricTestRunner::class)
class SdkCoreTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Clears consent left by an earlier test, so device-id requests start out unagreed, as
        // deviceIdErrorPaths expects.
        SdkUnity.setPrivacyPolicyStatus(0)
        // One process per app on a device; here each test brings a new app, so startup runs anew.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Running the provider executes the initializers listed in the manifest, which fill the
        // AppContextHolder and ModuleRegistry state checked below.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        SdkUnity.init(true)
    }

    /** The manifest's InitializationProvider runs MSDKInitializer, GOP logging, and Sentry once agreed. */
    @Test
    fun startupRunsInitializersAndSentryWaitsForPrivacy() {
        assertTrue(AppContextHolder.application() === RuntimeEnvironment.getApplication())
        assertNotNull(ModuleRegistry.configOf(ModuleType.MSHOP))
        assertNotNull(ModuleRegistry.configOf(ModuleType.GOP_LOGGING))
        assertEquals("/api/log/msdk_report", ApiPaths.uploadPath)
        // Sentry is closed first, so the enabled check after agreeing can pass only if
        // setPrivacyPolicyStatus(1) starts Sentry itself.
        Sentry.close()
        assertFalse(Sentry.isEnabled())

        SdkUnity.setPrivacyPolicyStatus(1)
        assertTrue(Sentry.isEnabled())
        assertTrue(ListenerRegistry.listenersOf(LogListener::class.java).any { it is SentryListener })
    }

    /** Each setter round-trips through the stored SdkConfig. */
    @Test
    fun configRoundTrips() {
        SdkUnity.setEnvironment(2)
        assertEquals(2, SdkUnity.getEnvironment())
        SdkUnity.setEnvironment(7)
        // 7 is outside the accepted range, so the stored environment falls back to 0 rather than
        // keeping the earlier 2.
        assertEquals(0, SdkUnity.getEnvironment())
        SdkUnity.setApplicationKey("key-1")
        assertEquals("key-1", SdkUnity.getApplicationKey())
        // No setter for the id is called, so this value comes from configuration loaded at
        // startup.
        assertEquals("100001", SdkUnity.getApplicationId())
        SdkUnity.overrideHost("http://h")
        SdkUnity.overrideOAuthHost("http://o")
        SdkUnity.setStorageNamePrefix("p")
        // An empty prefix is ignored, and the check below still finds "p".
        SdkUnity.setStorageNamePrefix("")
        SdkUnity.setRefreshTokenInterval(11)
        SdkUnity.setInspectTokenInterval(22)
        SdkUnity.setLoadingIndicatorEnabled(false)
        SdkUnity.setLocalBackupEnable(false)
        SdkUnity.setCustomExternalFileName("f.bak")
        SdkUnity.setCloudBackupEnable(false)
        // Entries are trimmed and kept only if something printable remains: " a " becomes "a" and
        // "b\n" becomes "b". The null, the blank " " and "x\ty" with its inner tab are dropped,
        // which gives [a, b].
        SdkUnity.setExtraUserAgent(arrayOf(" a ", null, " ", "x\ty", "b\n"))
        SdkUnity.enableNativeDebugLog()
        SdkUnity.setFacebookGraphApiVersion("v19.0")
        SdkUnity.setPermissionRationaleDialogEnable(false)
        SdkUnity.setHideSensitiveLog(true)
        SdkUnity.setLog(false, true)
        val c = AppContextHolder.config
        assertEquals(listOf("http://h", "http://o", "p", 11L, 22L), listOf(c.host, c.oAuthHost, c.storageNamePrefix, c.refreshTokenInterval, c.inspectTokenInterval))
        assertFalse(SdkUnity.getLoadingIndicatorEnabled())
        assertEquals(listOf(false, false, "f.bak"), c.backupConfig.let { listOf(it.isLocalBackupEnabled, it.isCloudBackupEnabled, it.customExternalFileName) })
        assertEquals(listOf("a", "b"), c.extraUserAgent)
        assertTrue(SdkUnity.isDebugEnabled())
        assertEquals(listOf("v19.0", false, true, false), listOf(c.facebookGraphApiVersion, c.isPermissionRationaleDialogEnabled, c.isHideSensitiveLog, SdkUnity.shouldLog()))
        SdkUnity.setPrivacyPolicyStatus(2)
        // Status 2 is stored as given but does not count as agreed.
        assertEquals(2, SdkUnity.getPrivacyPolicyStatus())
        assertFalse(SdkUnity.isPrivacyPolicyAgreed())
        // The device id must stay the same across calls.
        assertEquals(SdkUnity.getDeviceID(), SdkUnity.getDeviceID())
        // The locale has the form language_COUNTRY, for example en_US.
        assertTrue(SdkUnity.getDefaultLocale().matches(Regex("[a-z]{2}_[A-Z]{2}")))
        assertEquals(activity.packageName, SdkUnity.getPackageName())
        SdkUnity.showToast("hi")
        // ShadowToast records shown toasts, so the text can be read without a window.
        assertEquals("hi", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    /** ExitApp hooks the host's back press; the debug assistant has no activity and fails quietly. */
    @Test
    fun exitHookAndDebugAssistant() {
        UnityMessage.setUnitySendMessageGameObjectName("Game")
        // With no listener set, the exit hook takes its default path and messages Unity.
        AppContextHolder.exitDialogManager.setListener(null)
        val host = Robolectric.buildActivity(FFMainActivity::class.java).setup().get()
        val sent = UnityPlayer.sentMessages.size
        // Before exitApp is called the back press is not intercepted: the host finishes and no
        // Unity message is sent.
        host.onBackPressed()
        assertTrue(host.isFinishing)
        assertEquals(sent, UnityPlayer.sentMessages.size)

        val other = Robolectric.buildActivity(FFMainActivity::class.java).setup().get()
        // After exitApp, the back press on the second host keeps it open and sends
        // OnShowExitDialog instead.
        SdkUnity.exitApp()
        other.onBackPressed()
        assertFalse(other.isFinishing)
        val msg = UnityPlayer.lastMessage("OnShowExitDialog")
        // A message's entries are game object, method and JSON payload, and the game object is the
        // one set at the start of this test.
        assertEquals("Game", msg[0])
        assertEquals("{\"resultCode\":0}", msg[2])
        // The plain activity is made current again for the debug-assistant check below.
        UnityPlayer.currentActivity = activity

        // With checkActivities on, Robolectric throws for intents that no declared activity
        // resolves, so a quiet failure shows up as nothing started.
        shadowOf(activity.application).checkActivities(true)
        SdkUnity.openDebugAssistant()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /** Device id generate and refresh against the stand-in once the privacy policy is agreed. */
    @Test
    fun deviceIdAgainstBackend() = runBlocking {
        // start() serves the backend locally and returns its base URL, which SDK requests then
        // use.
        SdkUnity.overrideHost(SdkBackend.start())
        SdkUnity.setPrivacyPolicyStatus(1)
        // If a Failure comes back, the cast fails the test with ClassCastException.
        val generated = DeviceIdApi.requestDeviceId() as ShareResult.Success
        // Refreshing with the token from generation must keep the same device id.
        val refreshed = DeviceIdApi.requestRefreshedDeviceId(generated.value.deviceRefreshToken) as ShareResult.Success
        assertEquals(generated.value.deviceId, refreshed.value.deviceId)
    }

    @Test
    fun deviceIdErrorPaths() = runBlocking {
        SdkUnity.overrideHost(SdkBackend.start())
        // setUp left the status at 0, so the request returns the privacy error.
        assertEquals(ErrorCodes.IfPrivacyPolicyNotAccepted, DeviceIdApi.requestDeviceId().error)

        SdkUnity.setPrivacyPolicyStatus(1)
        // An unknown refresh token makes the backend answer with its own code and message, and
        // both reach the caller unchanged.
        val badToken = DeviceIdApi.requestRefreshedDeviceId("nope").error!!
        assertEquals(1002, badToken.code)
        assertEquals("invalid device refresh token", badToken.message)

        // A known code becomes its named reason; unknown ones pass through.
        assertEquals(ErrorCodes.CODE_MINUS_1000, ShareResult.Failure<Unit>(ErrorReason(-1000, "")).mapResult().error)
        assertEquals(badToken, ShareResult.Failure<Unit>(badToken).mapResult().error)

        // Nothing answers on port 1 here, so the connection fails, and only the code is compared.
        SdkUnity.overrideHost("http://127.0.0.1:1")
        assertEquals(ErrorCodes.NETWORK_ERROR.code, DeviceIdApi.requestDeviceId().error!!.code)
    }
}
