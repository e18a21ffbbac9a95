/*
 * Runs an interstitial auction in which two bid units compete, each against a local bidder server
 * with a fixed price and markup, beside a waterfall unit priced at 1.5. manager() writes a
 * configuration for the CAS id into a temporary folder served by a local config server, then waits
 * for initialization. A load sends one bid request to each server, and the higher bid wins at the
 * second price. The winner gets a win notice and later a bill notice, the loser gets a loss
 * notice, and the winning markup is loaded with the clearing price filled in. A further test
 * checks the delay before a failed notice is retried.
 */
package com.velvovik.internal.bidding

import android.app.Activity
import android.os.Looper
import android.util.Log
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.http.TrackingRequest
import com.velvovik.internal.services.SdkSettings
import com.ysocorp.ysonetwork.webview.YNWebViewActivity
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.bidding.BidServer
import stubs.config.ConfigServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** The auction beside the waterfall: YsoNetwork and Ogury bid through their stand-in bidders. */
@RunWith(RobolectricTestRunner::class)
class BidAuctionTest {
    /**
     * Bids 2.5; its markup holds the price macro that the SDK fills in before loading.
     */
    private val yso = BidServer("yso").apply { setMarkup("<yso-ad price=\"\${AUCTION_PRICE}\"/>"); setPrice(2.5) }
    /**
     * Bids 1.8, the runner-up in the main test, so this bid sets the winner's clearing price.
     */
    private val ogury = BidServer("ogury").apply { setMarkup("<ogury-ad/>"); setPrice(1.8) }
    private val dir: File = Files.createTempDirectory("config").toFile()
    private val configs = ConfigServer(dir)
    private val events = ArrayList<String>()
    private val callback = object : AdPaidCallback {
        override fun onShown(ad: AdStatusHandler) {
            events += "shown"
        }

        override fun onAdRevenuePaid(ad: AdStatusHandler) {}

        override fun onClosed() {
            events += "closed"
        }
    }

    @After
    fun close() {
        // The advertising id is global device state, so it is reset to keep it from leaking into
        // later tests.
        SdkSettings.deviceInfo.advertisingId = null
        yso.close()
        ogury.close()
        configs.close()
    }

    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what did not happen")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Two bid units (YsoNetwork, Ogury) and an Ogury waterfall unit at $1.50. */
    private fun manager(casId: String): MediationManager {
        // Turns on verbose logging for the CAS.AI tag so the load and bid-failure lines reach
        // ShadowLog for the assertions.
        ShadowLog.setLoggable("CAS.AI", Log.VERBOSE)
        val units = JSONArray()
            .put(JSONObject().put("id", 25).put("net", "YsoNetwork").put("label", "Bid")
                .put("settings", """{"inter_rtb":"yso-inter"}"""))
            .put(JSONObject().put("id", 20).put("net", "Ogury").put("label", "Bid")
                .put("settings", """{"inter_rtb":"ogury-bid"}"""))
            .put(JSONObject().put("id", 20).put("net", "Ogury")
                .put("settings", """{"inter_id":"ogury-inter"}"""))
        val config = JSONObject()
            .put("units", units)
            .put("prices", JSONObject().put("Interstitial", JSONArray().put(2.0).put(2.0).put(1.5)))
            .put("flags", JSONObject().put("Interstitial", 8))
            .put("adapters", JSONArray()
                .put(JSONObject().put("id", 25).put("endpoint", yso.url()))
                .put(JSONObject().put("id", 20).put("appid", "OGY-0123456789AB")
                    .put("endpoint", ogury.url()).put("hybrid_flow", 1)))
        File(dir, "$casId.json").writeText(config.toString())
        var init: InitialConfiguration? = null
        val manager = CAS.buildManager()
            .withCasId(casId)
            .withTestAdMode(true)
            .withMediationExtras("cas_config_url", configs.url)
            .withCompletionListener { init = it }
            .build(RuntimeEnvironment.getApplication())
        until("initialization") { init != null }
        return manager
    }

    @Test
    fun higherBidWinsLoadsWithItsMarkupAndNoticesAreSent() {
        // Ad tracking is limited (the device allows no tracking): its advertising id is no user id.
        SdkSettings.deviceInfo.advertisingId = "ad-id-1"
        val manager = manager("bidding.auction")
        manager.loadInterstitial()
        // Readiness is polled because no load listener is registered.
        until("loaded") { manager.isInterstitialReady() }

        for (bidder in listOf(yso, ogury)) {
            // single() requires exactly one bid request per bidder for this load.
            val request = bidder.requests().single()
            val imp = request.getJSONArray("imp").getJSONObject(0)
            assertEquals(request.getString("id"), imp.getString("id"))
            assertTrue(request.getJSONObject("user").getString("buyeruid").isNotEmpty())
            // With tracking limited, a buyeruid is still sent but the advertising id must not
            // appear as the user id.
            assertNotEquals("ad-id-1", request.getJSONObject("user").optString("id"))
            assertEquals("Android", request.getJSONObject("device").getString("os"))
        }
        assertEquals("yso-inter", yso.requests()[0].getJSONArray("imp").getJSONObject(0).getString("tagid"))
        until("notices") { yso.notices().isNotEmpty() && ogury.notices().isNotEmpty() }
        // Worked example: the 2.5 bid beats 1.8, so the winner's notice clears at 1.8, the second
        // price, and the loser's notice carries the winning 2.5.
        assertEquals(listOf("win price=1.8"), yso.notices())
        assertEquals(listOf("loss reason=102&price=2.5"), ogury.notices())
        // The markup's price macro takes the clearing price of the notices.
        assertTrue(ShadowLog.getLogs().any { "Load Ad [yso-inter; \$2.50; BG; <yso-ad price=\"1.8\"/>" in it.msg })

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager.showInterstitial(host, callback)
        until("ad screen") { shadowOf(host).peekNextStartedActivity() != null }
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(YNWebViewActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(YNWebViewActivity::class.java, intent).setup()
        // The bill notice is the winner's second notice and follows the shown callback.
        until("billing notice") { "shown" in events && yso.notices().size == 2 }
        assertEquals("bill price=1.8", yso.notices()[1])
        screen.get().finish()
        // Takes the screen through to destroy; the wait also requires that no fullscreen ad is
        // still visible.
        screen.pause().stop().destroy()
        until("closed") { "closed" in events && !manager.isFullscreenAdVisible() }
    }

    /** A notice that fails is sent again after 2 seconds, not at once and again and again. */
    @Test
    fun failedNoticeWaitsBeforeItsRetry() {
        // Port 0 picks a free port on loopback.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { socket ->
            val attempts = AtomicInteger()
            thread(isDaemon = true) {
                // Each connection is closed unanswered, so the request fails.
                runCatching { while (true) socket.accept().use { attempts.incrementAndGet() } }
            }
            // The request is given 2000 ms as its wait before a retry.
            TrackingRequest(Request.Builder().url("http://127.0.0.1:${socket.localPort}/bill"), SdkSettings, 2000).run()
            Thread.sleep(1500)
            // After 1.5 s, still inside the 2 s wait, one or two connections are allowed; retrying
            // at once again and again would count many more.
            assertTrue("attempts: $attempts", attempts.get() in 1..2)
        }
    }

    /** Ogury answers no bid (reason 8): the reason is logged, the waterfall's price clears. */
    @Test
    fun noBidAnswerLogsItsReason() {
        // The Ogury bidder answers with no bid, reason 8.
        ogury.setNoBid(8)
        val manager = manager("bidding.nobid")
        manager.loadInterstitial()
        until("win notice") { yso.notices().isNotEmpty() }

        assertTrue(ShadowLog.getLogs().any { "Ogury_Bid: Failed: Unmatched User" in it.msg })
        // With the Ogury bid gone, the remaining bid clears at the waterfall unit's 1.5 instead of
        // a rival bid.
        assertEquals(listOf("win price=1.5"), yso.notices())
        // A bidder that answered no bid gets no notice.
        assertTrue(ogury.notices().isEmpty())
    }
}
