/*
 * Robolectric tests for the IAP bridge that Unity calls. Each IAP call runs asynchronously and
 * answers with a Unity message whose JSON payload the test waits for. setUp reruns the startup
 * initializers, clears any stored login, points both hosts at a local backend from
 * SdkBackend.start() and turns the test channel off, so purchases go through the Google mediator
 * unless a test enables the dummy one. Most tests log in first through LoginDelegate. pump idles
 * the main looper, builds activities the SDK started and polls until a condition holds, and await
 * uses it to return each method's next unread message. PaymentRoutes holds what the backend
 * recorded and can force a server failure.
 */
package com.ixtefen.gmsdkunity.features

import android.app.Activity
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixtefen.gmsdkunity.LoginDelegate
import com.ixtefen.gmsdkunity.SdkUnity
import com.ixtefen.sdk.android.login.LoginManager2
import com.ixtefen.sdk.android.payment.GooglePaymentMediator
import com.ixtefen.sdk.android.payment.GooglePaymentFlow
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.PaymentFacade
import com.ixtefen.sdk.android.payment.PaymentState
import com.ixtefen.sdk.android.payment.dummy.DummyPaymentMediator
import com.unity3d.player.UnityPlayer
import errors.ErrorCodes
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.PaymentRoutes
import standin.SdkBackend

@RunWith(RobolectricTestRunner::class)
class IAPTest {
    /**
     * One IAP object serves all instance calls, while the channel flag and some checks are static
     * on IAP.
     */
    private val iap = IAP()
    /**
     * Counts, per Unity method, how many of its messages await has already returned, so repeated
     * calls each read their own answer.
     */
    private val seen = HashMap<String, Int>()

    @Before
    fun setUp() {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SdkUnity.init(true)
        // LoginDelegate keeps its account manager in a static field and LoginManager2 keeps the
        // session, so both are cleared to keep one test's login out of the next.
        LoginDelegate::class.java.getDeclaredField("accountManager").apply { isAccessible = true }.set(null, null)
        LoginManager2.setSession(null)
        val url = SdkBackend.start()
        SdkUnity.overrideHost(url)
        SdkUnity.overrideOAuthHost(url)
        // Cleared under the same lock that await reads with.
        synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.clear() }
        // The static flag is reset so each test starts on the Google channel.
        IAP.setTestChannel(false)
    }

    private fun guestLogin() {
        // The login starts a proxy activity, and await's pump builds it so the flow can complete.
        LoginDelegate().login(4)
        assertEquals(0, await("OnLogin").get("resultCode").asInt)
    }

    /** The flag picks the dummy mediator, otherwise the Google one. */
    @Test
    fun channel() {
        IAP.setTestChannel(true)
        assertTrue(IAP.isTestChannelEnabled())
        // The mediator is resolved on each call, so the flag takes effect at once in either
        // direction.
        assertTrue(PaymentState.resolveMediator().data is DummyPaymentMediator)
        IAP.setTestChannel(false)
        assertFalse(IAP.isTestChannelEnabled())
        assertTrue(PaymentState.resolveMediator().data is GooglePaymentMediator)
    }

    /** Catalogue and prices come from the shop server. */
    @Test
    fun catalogue() {
        guestLogin()
        // Asking for item 1002 returns exactly one item, Weekly Pass, from the backend's
        // catalogue, and rebate id 7 later comes back with 30 rebate days.
        iap.GetAppItems(1, 2, "en_US", arrayOf("1002"))
        val items = await("OnGetAppItems").getAsJsonArray("data")
        assertEquals(1, items.size())
        assertEquals("Weekly Pass", items[0].asJsonObject.get("name").asString)
        iap.GetRebateOptions(1, 2, "en_US", arrayOf("7"))
        assertEquals(30, await("OnGetRebateOptions").getAsJsonArray("data")[0].asJsonObject.get("rebateDays").asInt)
        iap.LoadEventConfigs("SG", true)
        assertEquals("less_is_more", await("OnLoadEventConfigsResult").getAsJsonArray("data")[0].asJsonObject.get("type").asString)
        iap.LoadPaymentOptions(1, 2, 0, false, "en_US", null, null, null)
        val options = await("OnPaymentOptionsLoaded")
        // The payload is passed as the failure message, so a wrong result shows what actually came
        // back.
        assertEquals(options.toString(), 0, options.get("resultCode").asInt)
        // The normal options must include diamond_520 but not monthly_card, while the event
        // options must include first_topup.
        assertTrue(options.toString().contains("diamond_520"))
        assertFalse(options.toString().contains("monthly_card"))
        iap.LoadEventPaymentOptions(1, 2, "SG", "en_US", false)
        val event = await("OnEventPaymentOptionsLoaded")
        assertEquals(event.toString(), 0, event.get("resultCode").asInt)
        assertTrue(event.toString().contains("first_topup"))
    }

    /** Test-channel purchases commit to the server and report the transaction. */
    @Test
    fun testChannelPurchase() {
        guestLogin()
        IAP.setTestChannel(true)
        // On the dummy channel no billing runs. The backend records each commit, and the
        // transaction reports 100 app points for diamond_100 and 520 for diamond_520.
        iap.purchase(1, 2, "diamond_100", "SG", 0, "{\"slot\":1}")
        val bought = await("OnPaymentProcessed")
        assertEquals(bought.toString(), 100, bought.getAsJsonObject("transactionInfo").get("appPoints").asInt)
        iap.ProcessEventPayment(1, 2, "SG", "diamond_520", "11", 0, "")
        val event = await("OnEventPaymentProcessed")
        assertEquals(event.toString(), 520, event.getAsJsonObject("transactionInfo").get("appPoints").asInt)
        // testCommits is never cleared in setUp, so only its last two entries belong to this test,
        // in call order.
        assertEquals(listOf("diamond_100", "diamond_520"), PaymentRoutes.testCommits.takeLast(2))
    }

    /** Without Play's billing service the Google purchase reports billing unavailable. */
    @Test
    fun googlePurchase() {
        guestLogin()
        // Robolectric has no Play billing service, so the billing client reports
        // BILLING_UNAVAILABLE. IAP maps that to PAYMENT_UNAVAILABLE and keeps the billing code in
        // the message.
        iap.purchase(1, 2, "diamond_100", "SG", 0, "")
        val failed = await("OnPaymentProcessed")
        assertEquals(failed.toString(), PaymentError.PAYMENT_UNAVAILABLE.code, failed.get("resultCode").asInt)
        assertTrue(failed.get("message").asString.contains("code: ${BillingClient.BillingResponseCode.BILLING_UNAVAILABLE}"))
    }

    /** Inventory, rebates, country code, purchase page and the Play services check. */
    @Test
    fun inventoryRebatesAndChecks() {
        guestLogin()
        // Scanning the inventory needs Play billing too, so it fails the same way as a Google
        // purchase.
        iap.ScanPurchaseInventory(1, 2)
        assertEquals(PaymentError.PAYMENT_UNAVAILABLE.code, await("OnScanInAppPurchaseInventoryResult").get("resultCode").asInt)
        iap.RedeemAll(1, 2)
        assertEquals(PaymentError.REDEEM_NOT_AVAILABLE.code, await("OnRedeemAll").get("resultCode").asInt)
        IAP.setTestChannel(true)
        // The monthly_card purchase comes first so the first Redeem(7) has one item to redeem, and
        // repeating it is then refused with EVENTS_DISABLED.
        iap.purchase(1, 2, "monthly_card", "", 0, "")
        await("OnPaymentProcessed")
        iap.Redeem(1, 2, 7)
        val redeemed = await("OnRedeemResultObtained")
        assertEquals(redeemed.toString(), 1, redeemed.get("totalRedeemed").asInt)
        iap.Redeem(1, 2, 7)
        assertEquals(PaymentError.EVENTS_DISABLED.code, await("OnRedeemResultObtained").get("resultCode").asInt)
        IAP.GetPaymentCountryCode()
        assertEquals(PaymentError.PAYMENT_UNAVAILABLE.code, await("OnGetPaymentCountryCode").get("resultCode").asInt)
        // The purchase page answers through OnPaymentProcessed, and its message says no payment UI
        // module was found.
        iap.ShowPurchasePage("order-1", "{\"itemsIds\":[],\"appItemIds\":[],\"rebateIds\":[],\"region\":\"SG\"}")
        val page = await("OnPaymentProcessed")
        assertEquals("Payment UI module is not found", page.get("message").asString)
        assertFalse(IAP.isGooglePlayServicesAvailable())
    }

    /** The initializer started with the app reports the login state event. */
    @Test
    fun initializerReports() {
        guestLogin()
        // Logging out fires the login state event, and pump polls Robolectric's captured logs
        // until the payment initializer logs it.
        LoginDelegate().logoutDirectly()
        pump { ShadowLog.getLogs().any { it.msg == "payment: login state event received" } }
    }

    /** Without a login, purchases fail with NOT_LOGGED_IN; input IAP rejects gets -2. */
    @Test
    fun rejectedInput() {
        // guestLogin is not called here, so setUp's empty session stays in place.
        iap.purchase(1, 2, "diamond_100", "", 0, "")
        assertEquals(ErrorCodes.NOT_LOGGED_IN.code, await("OnPaymentProcessed").get("resultCode").asInt)
        // An empty product id gives -2 even without a login, so input is rejected before the login
        // check.
        iap.purchase(1, 2, "", "", 0, "")
        assertEquals(-2, await("OnPaymentProcessed").get("resultCode").asInt)
        iap.LoadEventConfigs("", false)
        assertEquals(-2, await("OnLoadEventConfigsResult").get("resultCode").asInt)
        iap.ProcessEventPayment(1, 2, "SG", "", "11", 0, "")
        assertEquals(-2, await("OnEventPaymentProcessed").get("resultCode").asInt)
    }

    /** An ineligible region stops the purchase before the commit; a server error reaches Unity. */
    @Test
    fun ineligibleRegionAndServerError() {
        guestLogin()
        IAP.setTestChannel(true)
        val commits = PaymentRoutes.testCommits.size
        // The region check runs before the commit, so the commit count stays at the value taken
        // just above.
        iap.purchase(1, 2, "diamond_100", "KP", 0, "")
        val refused = await("OnPaymentProcessed")
        assertTrue(refused.get("message").asString.contains("Payment not allowed in region: KP"))
        assertEquals(commits, PaymentRoutes.testCommits.size)
        // failNext = 1 makes the backend fail its next request, so GetAppItems reports
        // SERVER_ERROR.
        PaymentRoutes.failNext = 1
        iap.GetAppItems(1, 2, "en_US", null)
        assertEquals(ErrorCodes.SERVER_ERROR.code, await("OnGetAppItems").get("resultCode").asInt)
    }

    /** A purchase Play reports is committed with its receipt, then consumed; the record gets the outcome. */
    @Test
    fun purchaseUpdateCommitsAndConsumes() {
        guestLogin()
        // Reaches into the Google mediator to drive a purchase update by hand, the way Play would
        // deliver it.
        val mediator = PaymentState.resolveMediator().data as GooglePaymentMediator
        val key = (mediator.eventManager.loadUser() as result.ShareResult.Success).value
        val results = ArrayList<result.ShareResult<*>>()
        // startPayment suspends, so it runs in a main-scope coroutine while the test pumps, and
        // its callback collects the result.
        MainScope().launch { mediator.eventManager.startPayment(UnityPlayer.currentActivity, 1, 2, "diamond_100") { r, _ -> results.add(r) } }
        // Waiting for the record ensures the update below meets a pending payment.
        pump { mediator.eventManager.getRecord(key) != null }
        // The profile id 1#2 is the two numbers passed to startPayment, joined by #.
        val json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.ixlevan.sigma\",\"productId\":\"diamond_100\",\"purchaseTime\":1," +
            "\"purchaseState\":0,\"purchaseToken\":\"tok-1\",\"quantity\":1,\"obfuscatedAccountId\":\"$key\",\"obfuscatedProfileId\":\"1#2\"}"
        val listener = (mediator.paymentFlow as GooglePaymentFlow).purchaseListener
        // Registering tok-1 as paid makes the backend accept this receipt.
        PaymentRoutes.paidReceipts.add("tok-1")
        // Response code 0 is BillingResponseCode.OK, so the update is treated as a successful
        // purchase.
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), listOf(Purchase(json, "sig")))
        pump { results.isNotEmpty() }
        // The commit sends the purchase JSON exactly as the update carried it.
        assertEquals(json, PaymentRoutes.googleCommits.last())
        // The server took the receipt; consuming needs Play's billing service, absent here.
        assertEquals(PaymentError.PAYMENT_UNAVAILABLE.code, results[0].error?.code)
        // The record is gone once the outcome is reported, even though consuming failed.
        assertTrue(mediator.eventManager.getRecord(key) == null)
    }

    private fun await(method: String): JsonObject {
        // index counts earlier returns for this method, so the second await on OnPaymentProcessed
        // gets the second such message.
        val index = seen.getOrDefault(method, 0)
        var message: Array<String>? = null
        // Messages are filtered under the lock by the method in entry 1, and the payload is entry
        // 2.
        pump { message = synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.filter { it[1] == method }.getOrNull(index) }; message != null }
        seen[method] = index + 1
        return Gson().fromJson(message!![2], JsonObject::class.java)
    }

    private fun pump(done: () -> Boolean) {
        // A ten-second deadline, so a failing assertion reports the timeout instead of the test
        // hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Runs tasks posted to the main looper, so callbacks queued there are delivered.
            shadowOf(Looper.getMainLooper()).idle()
            // The login starts its proxy activity; Robolectric starts none by itself.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup()
            }
            // The short sleep gives background threads, such as backend requests, time to progress
            // between polls.
            Thread.sleep(5)
        }
    }
}
