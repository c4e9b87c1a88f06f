/*
 * Drives LoginDelegate and BindDelegate under Robolectric against SdkBackend, and reads the
 * results that the SDK sends to Unity as JSON. setUp resets the static state the SDK keeps between
 * tests: the androidx.startup AppInitializer instance, the cached accountManager and the
 * LoginManager2 session. It then points the API and OAuth hosts at the backend and empties
 * UnityPlayer.sentMessages. A test calls a delegate method and awaits the next Unity message with
 * a given method name. pump keeps the main looper running and launches any activity the SDK
 * starts, so its dialogs appear. submit fills the account dialog that platform 17 shows.
 */
package com.ixtefen.gmsdkunity

import android.app.Activity
import android.app.Dialog
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.EditText
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixlevan.sigma.R
import com.ixtefen.sdk.android.login.LoginManager2
import com.ixtefen.sdk.android.login.model.HandleErrorResponse
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import standin.LoginRoutes
import standin.SdkBackend
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LoginDelegateTest {
    private lateinit var login: LoginDelegate
    private lateinit var url: String

    @Before
    fun setUp() {
        // AppInitializer keeps its instance in a static field. Clearing it lets the
        // InitializationProvider set up on the next line start its initializers again for this
        // test.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // SDK code reaches the game activity through UnityPlayer.currentActivity, so each test
        // puts a freshly created activity there.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SdkUnity.init(true)
        // Unity keeps one LoginManager for the game activity; each test here has a new activity.
        LoginDelegate::class.java.getDeclaredField("accountManager").apply { isAccessible = true }.set(null, null)
        // Clearing the session means the first login or restore of this test starts without the
        // previous test's in-memory session.
        LoginManager2.setSession(null)
        url = SdkBackend.start()
        // Both hosts go to the same backend URL that get and post below use.
        SdkUnity.overrideHost(url)
        SdkUnity.overrideOAuthHost(url)
        // The list is locked because other threads may append to it. await counts matches from
        // index 0 after this clear.
        synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.clear() }
        login = LoginDelegate()
    }

    /** Guest login, then the stored guest is reused and can be deleted. */
    @Test
    fun guestLogin() {
        // Platform 4 is the guest login. Its result must carry an expiry in the future and the
        // same access token that the stored record holds.
        login.login(4)
        val first = await("OnLogin")
        assertEquals(0, first.get("resultCode").asInt)
        assertEquals(4, first.get("loginPlatform").asInt)
        assertTrue(first.get("expiryTimeInSeconds").asLong > System.currentTimeMillis() / 1000)
        assertTrue(login.hasGuestAccount())
        assertTrue(login.getGuestUID().isNotEmpty() && login.getGuestPassword().isNotEmpty())
        assertEquals(first.get("accessToken"), record().get("accessToken"))

        // The JSON form of login with the same platform must reuse the stored guest, so the openId
        // matches. The seen map makes this await return the second OnLogin.
        login.login("{\"platform\":4}")
        assertEquals(first.get("openId"), await("OnLogin").get("openId"))
        login.deleteGuest()
        assertFalse(login.hasGuestAccount())
    }

    /** Platform 17 registers and logs in through its handler's dialog and AccountService. */
    @Test
    fun accountLogin() {
        // Registering only shows a toast. Only the second submit, in login mode, sends OnLogin.
        login.login(17)
        submit("alice", "pw1", register = true)
        assertEquals("Account created, please log in", ShadowToast.getTextOfLatestToast())
        submit("alice", "pw1")
        val result = await("OnLogin")
        assertEquals(17, result.get("loginPlatform").asInt)
        assertEquals(0, result.get("resultCode").asInt)
    }

    @Test
    fun wrongPasswordKeepsDialogOpen() {
        login.login(17)
        submit("bob", "right", register = true)
        // A failed login toasts the reason and sends nothing to Unity, so the dialog stays up for
        // another try.
        submit("bob", "wrong")
        assertEquals("Login failed: Wrong account name or password", ShadowToast.getTextOfLatestToast())
        assertNull(UnityPlayer.lastMessage("OnLogin"))
    }

    /** Restore answers from the stored token; without a record it is NO_LOGIN_RECORD. */
    @Test
    fun restoreLogin() {
        // Before any login, restore must answer 3003.
        login.restoreLogin()
        assertEquals(3003, await("OnRestoreLogin").get("resultCode").asInt)
        login.login(4)
        val token = await("OnLogin").get("accessToken")
        // Drops the cached manager and session, so this restore has to read the token stored by
        // the login above.
        newManager()
        login.restoreLogin()
        assertEquals(token, await("OnRestoreLogin").get("accessToken"))
    }

    @Test
    fun expiredTokenIsRefreshedOnRestore() {
        login.login(4)
        val old = await("OnLogin").get("accessToken").asString
        // An expiry of 1 second puts the stored token in the past. Restore must refresh it: the
        // code stays 0, but the token is new and its expiry lies in the future.
        LoginManager2.saveAuthToken(LoginManager2.getAuthToken()!!.apply { expiryTimeInSeconds = 1 })
        newManager()
        login.restoreLogin()
        val restored = await("OnRestoreLogin")
        assertEquals(0, restored.get("resultCode").asInt)
        assertNotEquals(old, restored.get("accessToken").asString)
        assertTrue(restored.get("expiryTimeInSeconds").asLong > System.currentTimeMillis() / 1000)
    }

    /** The server's list, kept to the platforms an installed component supports. */
    @Test
    fun availablePlatforms() {
        // The backend offers 99 as well, which no installed handler supports. The answer keeps the
        // remaining platforms in server order: [3,4,17].
        LoginRoutes.platforms = listOf(3, 4, 99, 17)
        login.getAvailableLoginPlatforms()
        assertEquals("[3,4,17]", await("OnGetAvailableLoginPlatforms").get("platforms").toString())
    }

    /** Logout ends the server session and clears the record; a token error logs out too. */
    @Test
    fun logout() {
        login.login(4)
        val token = await("OnLogin").get("accessToken").asString
        // After logout the record's loginPlatform is 0, and the backend's inspect endpoint reports
        // the old token as error_token.
        login.logout()
        assertEquals(0, await("OnLogout").get("resultCode").asInt)
        assertEquals(0, record().get("loginPlatform").asInt)
        assertTrue(get("/oauth/token/inspect?token=$token").contains("error_token"))

        login.login(4)
        await("OnLogin")
        // No message is awaited for logoutDirectly. The test polls the record until loginPlatform
        // drops to 0.
        login.logoutDirectly()
        pump { record().get("loginPlatform").asInt == 0 }

        login.login(4)
        await("OnLogin")
        // Deserialising a HandleErrorResponse whose error is error_token must by itself log the
        // user out. The record is cleared without any call on the delegate.
        Gson().fromJson("{\"error\":\"error_token\"}", HandleErrorResponse::class.java)
        assertEquals(0, record().get("loginPlatform").asInt)
    }

    /** A guest swapped to an account gets its binding token, is bound, and refreshes. */
    @Test
    fun guestBinding() {
        login.login(4)
        val guest = await("OnLogin")
        // Asking for a binding token for platform 17 opens the account dialog. The account is
        // registered and logged in there, and the result arrives as OnGetGuestBindingTokenResult
        // rather than OnLogin.
        BindDelegate.getGuestBindingToken(17)
        submit("carol", "pw", register = true)
        submit("carol", "pw")
        val bind = await("OnGetGuestBindingTokenResult")
        assertEquals(17, bind.get("loginPlatform").asInt)
        // the game's server binds the account to the guest
        post("/oauth/bind", "access_token=${guest.get("accessToken").asString}&bind_token=${bind.get("accessToken").asString}")
        // After the server-side bind, this must switch the record to platform 17 while keeping the
        // guest's openId.
        BindDelegate.onBindGuestSuccess()
        assertEquals(0, await("OnBindGuestSuccess").get("resultCode").asInt)
        assertEquals(guest.get("openId"), record().get("openId"))
        assertEquals(17, record().get("loginPlatform").asInt)

        BindDelegate.getPlatformBindingInfo()
        val info = await("OnGetPlatformBindingInfoResult")
        // The binding info then lists both platforms, guest first.
        assertEquals(listOf(4, 17), info.getAsJsonArray("boundedAccounts").map { it.asJsonObject.get("platform").asInt })
    }

    /** The recommended server for the logged-in user and locale. */
    @Test
    fun serverRecommendation() {
        login.login(4)
        await("OnLogin")
        // The arguments are a language and a region. For SG the backend answers Singapore and
        // server-sg.
        SdkUnity.getServerRecommendation("en", "SG")
        val data = await("GetServerRecommendationResult").getAsJsonObject("data")
        assertEquals("Singapore", data.get("country").asString)
        assertEquals("server-sg", data.get("recommendedServer").asString)
    }

    @Test
    fun noNetwork() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The network info is available but not connected, so the SDK must report no network. The
        // unchanged SdkBackend.calls count shows that the check runs before any request.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, false))
        val calls = SdkBackend.calls.size
        login.login(4)
        assertEquals(-3, await("OnLogin").get("resultCode").asInt)
        assertEquals(calls, SdkBackend.calls.size)
    }

    /**
     * Makes the next delegate call build a new manager and session from stored data.
     */
    private fun newManager() {
        LoginDelegate::class.java.getDeclaredField("accountManager").apply { isAccessible = true }.set(null, null)
        LoginManager2.setSession(null)
    }

    /**
     * getLoginRecord returns JSON. It is parsed here so tests can read single fields.
     */
    private fun record(): JsonObject = Gson().fromJson(login.getLoginRecord(), JsonObject::class.java)

    /** Fills the username/password dialog and submits it (after switching to register mode). */
    private fun submit(name: String, password: String, register: Boolean = false) {
        var dialog: Dialog? = null
        // Takes the last showing dialog that has an account field, since dialogs shown earlier in
        // the test stay in the shown list.
        pump { dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<EditText>(R.id.accountInput) != null }; dialog != null }
        val d = dialog!!
        if (register) d.findViewById<android.view.View>(R.id.register)!!.performClick()
        d.findViewById<EditText>(R.id.accountInput)!!.setText(name)
        d.findViewById<EditText>(R.id.passwordInput)!!.setText(password)
        // Remembers the latest toast. The wait below ends when the dialog closes or a different
        // toast text appears, so a repeat of the same text does not count.
        val toast = ShadowToast.getTextOfLatestToast()
        d.findViewById<android.view.View>(R.id.submitButton)!!.performClick()
        pump { !d.isShowing || ShadowToast.getTextOfLatestToast() != toast }
    }

    /**
     * Per-method count of messages already returned. Repeated awaits of one method therefore walk
     * through its messages in order instead of returning the first again.
     */
    private val seen = mutableMapOf<String, Int>()

    /** The next message to Unity with this method name. */
    private fun await(method: String): JsonObject {
        // Example: after two OnLogin messages, the first await takes index 0 and the second index
        // 1. A third await waits for a third message.
        val index = seen.getOrDefault(method, 0)
        var message: Array<String>? = null
        // Each message is an array whose element 1 is the method name and element 2 the JSON
        // payload.
        pump { message = synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.filter { it[1] == method }.getOrNull(index) }; message != null }
        seen[method] = index + 1
        return Gson().fromJson(message!![2], JsonObject::class.java)
    }

    /** Runs the main looper and starts the activities the app started, until [done]. */
    private fun pump(done: () -> Boolean) {
        // The deadline is 10 seconds. The assertion fails the test with "timed out" once it
        // passes.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            // Robolectric only records startActivity calls. Every started activity is built and
            // taken through its lifecycle here, so SDK screens actually run. A class name missing
            // from the test classpath would make Class.forName throw.
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (started != null) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup()
            }
            Thread.sleep(5)
        }
    }

    /**
     * Reads the body from the backend URL set in setUp. An error status makes inputStream throw.
     */
    private fun get(path: String): String = (URL(url + path).openConnection() as HttpURLConnection).inputStream.reader().readText()

    /**
     * Form-encoded POST. doOutput must be set before the body is written, and reading inputStream
     * returns the response body.
     */
    private fun post(path: String, form: String): String = (URL(url + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        outputStream.write(form.toByteArray())
        inputStream.reader().readText()
    }
}
