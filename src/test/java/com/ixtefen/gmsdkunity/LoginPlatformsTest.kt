package com.ixtefen.gmsdkunity

import android.app.Activity
import android.app.DialogFragment
import android.os.Looper
import android.widget.EditText
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.ixtefen.gmsdkunity.features.LoginUIFeature
import com.ixtefen.sdk.android.login.ui.widget.SparseLayout
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.SdkBackend

@RunWith(RobolectricTestRunner::class)
class LoginPlatformsTest {
    private lateinit var host: Activity

    @Before
    fun setUp() {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = host
        SdkUnity.init(true)
        LoginDelegate::class.java.getDeclaredField("accountManager").apply { isAccessible = true }.set(null, null)
        com.ixtefen.sdk.android.login.LoginManager2.setSession(null)
        SdkUnity.setPrivacyPolicyStatus(1)
        SdkUnity.overrideHost(SdkBackend.start())
        SdkUnity.overrideOAuthHost(SdkBackend.start())
        UnityPlayer.sentMessages.clear()
    }

    /** Runs the main looper (and the activities the app starts) until [done] holds. */
    private fun until(done: () -> Boolean) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedActivity?.let { i ->
                if (i.component?.packageName == host.packageName) {
                    Robolectric.buildActivity(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i).setup()
                }
            }
            Thread.sleep(20)
        }
    }

    private fun onLogin(): String? = UnityPlayer.lastMessage("OnLogin")?.get(2)

    /** Job 1: the dialog lists the platforms; a click logs in (guest), closing gives user-cancelled. */
    @Test
    fun loginDialogLogsInAndCancels() {
        val feature = LoginUIFeature()
        feature.ShowLoginDialog(1, intArrayOf(4, 17), arrayOf("", ""))
        var dialog: DialogFragment? = null
        until { dialog = host.fragmentManager.findFragmentByTag("BrineFenDialog") as DialogFragment?; dialog?.view != null }
        val icons = dialog!!.view!!.requireViewById<SparseLayout>(com.ixlevan.sigma.R.id.platform_icons)
        assertTrue(icons.childCount >= 2)
        icons.getChildAt(0).performClick()
        until { onLogin() != null }
        assertTrue(onLogin()!!, onLogin()!!.contains("\"accessToken\":\"") && onLogin()!!.contains("\"loginPlatform\":4"))

        UnityPlayer.sentMessages.clear()
        feature.ShowLoginDialog(2, intArrayOf(4), arrayOf(""))
        until { (host.fragmentManager.findFragmentByTag("BrineFenDialog") as DialogFragment?)?.view != null }
        (host.fragmentManager.findFragmentByTag("BrineFenDialog") as DialogFragment).view!!
            .requireViewById<android.view.View>(com.ixlevan.sigma.R.id.close_button).performClick()
        until { onLogin() != null }
        assertTrue(onLogin()!!, onLogin()!!.contains("\"resultCode\":3010"))
    }

    /** The username/password dialog names the empty field and sends nothing. */
    @Test
    fun emptyFieldsAreReported() {
        LoginDelegate().login(17)
        until { ShadowDialog.getLatestDialog()?.findViewById<EditText>(com.ixlevan.sigma.R.id.accountInput) != null }
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<android.view.View>(com.ixlevan.sigma.R.id.submitButton)!!.performClick()
        assertEquals("Enter your account name", ShadowToast.getTextOfLatestToast())
        d.findViewById<EditText>(com.ixlevan.sigma.R.id.accountInput)!!.setText("ann")
        d.findViewById<android.view.View>(com.ixlevan.sigma.R.id.submitButton)!!.performClick()
        assertEquals("Enter your password", ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)
    }
}
