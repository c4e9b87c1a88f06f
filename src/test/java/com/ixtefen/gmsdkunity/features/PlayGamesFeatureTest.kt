/*
 * Drives PlayGamesFeature end to end under Robolectric and checks the JSON replies it sends to
 * Unity through UnityPlayer's message list. Each call to the feature is followed by await, which
 * pumps the main looper until a reply for that method appears and then takes it off the list, so a
 * later wait for the same method sees only a newer reply. Play Games state lives in
 * PlayGamesStandIn, whose fields the tests set and read directly. A second client from
 * PlayGames.getSnapshotsClient plays another device, to force save conflicts and deletes the
 * feature does not see.
 */
package com.ixtefen.gmsdkunity.features

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Base64
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.PlayGamesStandIn
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixtefen.gmsdkunity.LoginDelegate
import com.ixtefen.gmsdkunity.SdkUnity
import com.ixtefen.sdk.android.login.LoginManager2
import com.unity3d.player.UnityPlayer
import errors.ErrorCodes
import login.remote.PgsErrorCodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.SdkBackend

@RunWith(RobolectricTestRunner::class)
class PlayGamesFeatureTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Clearing AppInitializer's static instance lets androidx.startup run its initializers
        // again for this test's fresh application; otherwise the instance built for an earlier
        // test's application would be reused.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Creating InitializationProvider runs the startup initializers, as the platform does when
        // the app process starts.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        SdkUnity.init(true)
        // Every test starts signed in; notSignedIn turns this off itself.
        PlayGamesStandIn.signedIn = true
        // Replies may be added from background threads, so the list is cleared under its own lock,
        // the same lock await takes when it removes a reply.
        synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.clear() }
    }

    /**
     * Runs the main looper (and waits for background work) until Unity gets [method]; with
     * [startActivities] the activities the app starts are created as the system would.
     */
    private fun await(method: String, startActivities: Boolean = false): JsonObject {
        // At most 500 rounds of about 10 ms each, roughly five seconds, before the wait fails with
        // an AssertionError naming the method.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Robolectric records started activities without creating them, so each one is built
            // from its intent here, letting sign-in or login flows that pass through another
            // activity finish.
            if (startActivities) shadowOf(activity).nextStartedActivity?.let {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup()
            }
            // Element 2 of a recorded message is its JSON payload; removing the message means
            // repeated calls to one method, such as the several OnSaveGame waits in cloudSave,
            // each get their own reply.
            UnityPlayer.lastMessage(method)?.let {
                synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.remove(it) }
                return JsonParser.parseString(it[2]).asJsonObject
            }
            Thread.sleep(10)
        }
        throw AssertionError("no $method")
    }

    /**
     * Result code of a reply; the tests treat 0 as success.
     */
    private fun JsonObject.code() = get("resultCode").asInt

    /** Creates the activity the app started last and returns the intent that one starts in turn. */
    private fun proxyLaunch(): Pair<Activity, Intent> {
        // nextStartedActivity takes the intent off the queue, so each call handles one launch and
        // consecutive calls see later launches.
        val started = shadowOf(activity).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val proxy = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup().get()
        return proxy to shadowOf(proxy).nextStartedActivity
    }

    /**
     * Opens an existing slot through a second client without creating it; holding it open while
     * the feature saves again, then committing it, is what makes the next save see a conflict.
     */
    private fun otherDeviceOpens(name: String): Snapshot =
        PlayGames.getSnapshotsClient(activity).open(name, false).result.data!!

    private fun otherDeviceCommits(snapshot: Snapshot, bytes: ByteArray) {
        snapshot.snapshotContents.writeBytes(bytes)
        // An empty SnapshotMetadataChange commits only the new bytes, leaving the description as
        // it was when the snapshot was opened.
        PlayGames.getSnapshotsClient(activity).commitAndClose(snapshot, SnapshotMetadataChange.Builder().build())
    }

    /** Interactive sign-in, the silent check and the player id. */
    @Test
    fun signInStateAndPlayerId() {
        PlayGamesFeature.signinPGS()
        assertEquals(0, await("OnSignInPGS").code())
        PlayGamesFeature.checkPlayGamesSignInState()
        assertEquals(0, await("OnCheckPlayGamesSignInState").code())
        PlayGamesFeature.getCurrentPlayerId()
        // The player id comes back as a string in the reply's data field and must equal
        // PlayGamesStandIn.PLAYER_ID.
        assertEquals(PlayGamesStandIn.PLAYER_ID, await("OnGetCurrentPlayerId").get("data").asString)
    }

    /** Unlock (not reveal), increment, and the achievements screen through the proxy. */
    @Test
    fun achievements() {
        PlayGamesFeature.unlockAchievement("ach_first")
        assertEquals(0, await("OnUnlockAchievement").code())
        // The unlock is checked in PlayGamesStandIn's state, not only through the reply code.
        assertTrue("ach_first" in PlayGamesStandIn.unlockedAchievements)
        PlayGamesFeature.incrementAchievement("ach_steps", 3)
        assertEquals(0, await("OnIncrementAchievement").code())
        // An increment of 3 from nothing leaves 3 steps recorded.
        assertEquals(3, PlayGamesStandIn.achievementSteps["ach_steps"])
        PlayGamesFeature.openAchievement()
        assertEquals(0, await("OnShowAchievements").code())
        // The achievements screen is opened by the proxy activity, so the check looks at what the
        // proxy started rather than at what the test's activity started.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", proxyLaunch().second.action)
    }

    /** Scores keep the best; one board and all boards open through the proxy. */
    @Test
    fun leaderboards() {
        PlayGamesFeature.submitScore("lb_main", 120)
        // The second, lower score must not replace the first: 120 then 80 leaves 120. Neither
        // submission is awaited; the check comes after the open's reply.
        PlayGamesFeature.submitScore("lb_main", 80)
        PlayGamesFeature.openLeaderboard("lb_main")
        assertEquals(0, await("OnOpenLeaderboard").code())
        assertEquals(120L, PlayGamesStandIn.bestScores["lb_main"])
        // The single-board screen carries the board id in the LEADERBOARD_ID extra of the intent
        // the proxy starts.
        assertEquals("lb_main", proxyLaunch().second.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"))
        PlayGamesFeature.openAllLeaderboard()
        assertEquals(0, await("OnOpenAllLeaderboard").code())
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", proxyLaunch().second.action)
    }

    /** Save, load, a conflict resolved with the local side, list, delete and the limits. */
    @Test
    fun cloudSave() {
        // The description "first" is stored with this save and turns up later as the remote side's
        // description in the conflict.
        PlayGamesFeature.saveGame("slot_a", "one".toByteArray(), "first", null)
        assertEquals(0, await("OnSaveGame").code())
        PlayGamesFeature.loadGame("slot_a")
        // Loaded bytes come back Base64 encoded without line breaks.
        assertEquals(Base64.encodeToString("one".toByteArray(), Base64.NO_WRAP), await("OnLoadGame").get("data").asString)

        // The second client opens the slot while it still holds "one" with description "first".
        val stale = otherDeviceOpens("slot_a")
        PlayGamesFeature.saveGame("slot_a", "two".toByteArray(), "", null)
        assertEquals(0, await("OnSaveGame").code())
        // Committing the old copy after "two" was saved leaves two diverging versions, so the save
        // of "three" is answered with OnSaveGameConflict instead of OnSaveGame.
        otherDeviceCommits(stale, "other".toByteArray())
        PlayGamesFeature.saveGame("slot_a", "three".toByteArray(), "", null)
        val conflict = await("OnSaveGameConflict")
        // The remote side is the old copy, whose description is still "first" because the save of
        // "two" with an empty description came after it was opened.
        assertEquals("first", conflict.get("remoteDescription").asString)
        // Choosing the local snapshot id keeps "three", which the following load confirms.
        PlayGamesFeature.resolveConflict(conflict.get("conflictId").asString, conflict.get("localSnapshotId").asString)
        assertEquals(0, await("OnSaveGame").code())
        PlayGamesFeature.loadGame("slot_a")
        assertEquals(Base64.encodeToString("three".toByteArray(), Base64.NO_WRAP), await("OnLoadGame").get("data").asString)

        PlayGamesFeature.getAllSnapshots()
        // Each listed snapshot is an object in data.snapshots with its uniqueName.
        val names = await("OnGetAllSnapshots").getAsJsonObject("data").getAsJsonArray("snapshots").map { it.asJsonObject.get("uniqueName").asString }
        assertTrue("slot_a" in names)
        PlayGamesFeature.deleteSnapshot("slot_a")
        assertEquals(0, await("OnDeleteSnapshot").code())
        PlayGamesFeature.getMaxDataSize()
        // 3 * 1024 * 1024 is 3145728 bytes; the cover image limit below is 800 * 1024, 819200
        // bytes.
        assertEquals(3 * 1024 * 1024, await("OnGetMaxDataSize").get("data").asInt)
        PlayGamesFeature.getMaxCoverImageSize()
        assertEquals(800 * 1024, await("OnGetMaxCoverImageSize").get("data").asInt)
    }

    /** The selector's create-new and load-existing choices reach the game. */
    @Test
    fun snapshotSelector() {
        // The selector callback is registered before the selector is shown.
        PlayGamesFeature.setSnapshotSelectorCallback()
        PlayGamesFeature.displaySnapshotSelectorSystemUI("Saves", true, true, 5)
        // Idling the main looper lets the proxy activity be started before proxyLaunch looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        var (proxy, selector) = proxyLaunch()
        assertEquals("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT", selector.action)
        // Answering the selector with EXTRA_SNAPSHOT_NEW is the create-new choice, which the game
        // receives as action createNew.
        shadowOf(proxy).receiveResult(selector, Activity.RESULT_OK, Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, true))
        assertEquals("createNew", await("OnSnapshotSelector").get("action").asString)

        PlayGamesFeature.saveGame("slot_pick", "x".toByteArray(), "", null)
        await("OnSaveGame")
        // The saved slot's metadata is read through the second client so the selector can be
        // answered with a snapshot the service holds.
        val picked = PlayGames.getSnapshotsClient(activity).load(false).result.get().first { it.uniqueName == "slot_pick" }
        PlayGamesFeature.displaySnapshotSelectorSystemUI("Saves", true, true, 5)
        shadowOf(Looper.getMainLooper()).idle()
        proxyLaunch().let { proxy = it.first; selector = it.second }
        // Returning that metadata is the load-existing choice; the reply carries the snapshot's
        // uniqueName in data.
        shadowOf(proxy).receiveResult(selector, Activity.RESULT_OK, Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, picked))
        val chosen = await("OnSnapshotSelector")
        assertEquals("loadSnapshot", chosen.get("action").asString)
        assertEquals("slot_pick", chosen.get("data").asString)
    }

    /** After an SDK login its token is saved under the player's recall id, then recalled to log in. */
    @Test
    fun recall() {
        loginDelegate().login(4)
        // Login passes through activities, so this wait and the recall wait build each started
        // activity.
        assertEquals(0, await("OnLogin", true).code())
        PlayGamesFeature.savePlayGamesToken()
        assertEquals(0, await("OnSavePlayGamesToken").code())
        PlayGamesFeature.recallPlayGamesLogin()
        assertEquals(0, await("OnRecallPlayGamesLogin", true).code())
    }

    /** Play Games as login platform 14, its server auth code exchanged at the SDK server. */
    @Test
    fun playGamesLogin() {
        loginDelegate().login(14)
        val login = await("OnLogin", true)
        assertEquals(0, login.code())
        // The reply echoes the platform as loginPlatform.
        assertEquals(14, login.get("loginPlatform").asInt)
    }

    /** The SDK server stand-in, the privacy policy agreed, and a LoginDelegate for this activity. */
    private fun loginDelegate(): LoginDelegate {
        val url = SdkBackend.start()
        // Both the API host and the OAuth host point at the URL SdkBackend.start returned.
        SdkUnity.overrideHost(url)
        SdkUnity.overrideOAuthHost(url)
        SdkUnity.setPrivacyPolicyStatus(1)
        // LoginDelegate keeps its account manager in a static field and LoginManager2 keeps a
        // session; both are cleared so no login from an earlier test carries over.
        LoginDelegate::class.java.getDeclaredField("accountManager").apply { isAccessible = true }.set(null, null)
        LoginManager2.setSession(null)
        return LoginDelegate()
    }

    /** Signed out: the silent check and the calls behind it fail; the interactive sign-in signs in again. */
    @Test
    fun notSignedIn() {
        // With sign-in off, each of the next three calls answers with
        // PgsErrorCodes.NOT_SIGNED_IN's code.
        PlayGamesStandIn.signedIn = false
        PlayGamesFeature.checkPlayGamesSignInState()
        assertEquals(PgsErrorCodes.NOT_SIGNED_IN.code, await("OnCheckPlayGamesSignInState").code())
        PlayGamesFeature.unlockAchievement("ach_locked")
        assertEquals(PgsErrorCodes.NOT_SIGNED_IN.code, await("OnUnlockAchievement").code())
        PlayGamesFeature.saveGame("slot_out", "x".toByteArray(), "", null)
        assertEquals(PgsErrorCodes.NOT_SIGNED_IN.code, await("OnSaveGame").code())
        // signinPGS succeeds from the signed-out state, after which the silent check returns 0.
        PlayGamesFeature.signinPGS()
        assertEquals(0, await("OnSignInPGS").code())
        PlayGamesFeature.checkPlayGamesSignInState()
        assertEquals(0, await("OnCheckPlayGamesSignInState").code())
    }

    /** A name never listed is refused at once; one deleted elsewhere fails at the service. */
    @Test
    fun missingSnapshot() {
        PlayGamesFeature.deleteSnapshot("slot_never")
        assertEquals(-2, await("OnDeleteSnapshot").code())

        PlayGamesFeature.saveGame("slot_gone", "x".toByteArray(), "", null)
        await("OnSaveGame")
        // Listing first makes slot_gone known to the feature, so its later delete reaches the
        // service instead of being refused like slot_never.
        PlayGamesFeature.getAllSnapshots()
        await("OnGetAllSnapshots")
        // The second client deletes the slot, so the feature's own delete finds nothing at the
        // service and replies GENERAL_ERROR.
        PlayGames.getSnapshotsClient(activity).delete(otherDeviceOpens("slot_gone").metadata)
        PlayGamesFeature.deleteSnapshot("slot_gone")
        assertEquals(ErrorCodes.GENERAL_ERROR.code, await("OnDeleteSnapshot").code())
    }

    /** A cancelled conflict ends the save as USER_CANCELLED; an id from neither side is INVALID_SNAPSHOT. */
    @Test
    fun cancelledConflict() {
        // Same setup as in cloudSave: an old copy committed after a newer save makes the save of
        // "three" conflict.
        PlayGamesFeature.saveGame("slot_c", "one".toByteArray(), "", null)
        await("OnSaveGame")
        val stale = otherDeviceOpens("slot_c")
        PlayGamesFeature.saveGame("slot_c", "two".toByteArray(), "", null)
        await("OnSaveGame")
        otherDeviceCommits(stale, "other".toByteArray())

        PlayGamesFeature.saveGame("slot_c", "three".toByteArray(), "", null)
        // The conflict id from the OnSaveGameConflict reply is all cancelConflict needs.
        PlayGamesFeature.cancelConflict(await("OnSaveGameConflict").get("conflictId").asString)
        assertEquals(ErrorCodes.USER_CANCELLED.code, await("OnSaveGame").code())

        // The diverging versions remain after the cancel, so loading the slot reports a conflict
        // of its own, with a remote snapshot id.
        PlayGamesFeature.loadGame("slot_c")
        val conflict = await("OnLoadGameConflict")
        assertNotNull(conflict.get("remoteSnapshotId"))
        PlayGamesFeature.resolveConflict(conflict.get("conflictId").asString, "neither")
        assertEquals(ErrorCodes.INVALID_SNAPSHOT.code, await("OnLoadGame").code())
    }
}
