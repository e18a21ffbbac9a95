/*
 * Exercises the test suite screen that TestSuit.open starts for a manager. open writes a
 * configuration with a bid unit (id 25) and a waterfall unit (id 20) and builds the manager with
 * the given ad types and test mode. After initialization it calls TestSuit.open from a plain host
 * and builds TestSuitActivity from the intent that the host started. The helpers walk the whole
 * view tree to find views by type or id, and rows() reads the children of the first list. The
 * tests drive switches, rows and buttons, then check CAS.settings, manager state, toasts, dialogs
 * and row texts.
 */
package com.velvovik.testsuit

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.sdk.base.CASHandler
import com.ysocorp.ysonetwork.webview.YNWebViewActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.bidding.BidServer
import stubs.config.ConfigServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** The test suite as an app opens it for its manager: a YsoNetwork bid unit and an Ogury waterfall unit. */
@RunWith(RobolectricTestRunner::class)
class TestSuitTest {
    private val bids = BidServer().apply { setMarkup("<yso-ad/>") }
    private val dir: File = Files.createTempDirectory("config").toFile()
    private val configs = ConfigServer(dir)
    /**
     * open() sets both manager and suite, and close() needs suite, so every test calls open first.
     */
    private lateinit var manager: MediationManager
    private lateinit var suite: ActivityController<TestSuitActivity>

    @After
    fun close() {
        suite.pause().stop().destroy()
        bids.close()
        configs.close()
    }

    /**
     * Polls like the other tests' helpers, but its timeout message carries no event log.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what did not happen")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun open(casId: String, testMode: Boolean, vararg types: AdType) {
        // The interstitial prices 3.0 and 2.0 show up in the rows as the bid unit's "Bid:$3.0000"
        // and the waterfall unit's "2.0000", and the single banner price shows up as
        // "Bid:$1.0000".
        val config = JSONObject()
            .put("units", JSONArray()
                .put(JSONObject().put("id", 25).put("net", "YsoNetwork").put("label", "Bid")
                    .put("settings", JSONObject().put("inter_rtb", "yso-inter").put("banner_rtb", "yso-banner").toString()))
                .put(JSONObject().put("id", 20).put("net", "Ogury")
                    .put("settings", JSONObject().put("inter_id", "ogury-inter").toString())))
            .put("prices", JSONObject().put("Interstitial", JSONArray().put(3.0).put(2.0)).put("Banner", JSONArray().put(1.0)))
            .put("adapters", JSONArray()
                .put(JSONObject().put("id", 25).put("endpoint", bids.url()))
                .put(JSONObject().put("id", 20).put("appid", "OGY-0123456789AB")))
        File(dir, "$casId.json").writeText(config.toString())
        var init: InitialConfiguration? = null
        manager = CAS.buildManager().withCasId(casId).withAdTypes(*types).withTestAdMode(testMode)
            .withMediationExtras("cas_config_url", configs.url)
            .withCompletionListener { init = it }
            .build(RuntimeEnvironment.getApplication())
        until("initialization") { init != null }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TestSuit.open(host, manager)
        // Robolectric does not launch started activities, so the suite is built from the intent
        // that the host captured.
        suite = Robolectric.buildActivity(TestSuitActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    /**
     * Walks depth first, listing each parent before its children and including the root itself.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /**
     * Searches from the decor view, and results keep the tree order that all() produces, which is
     * what the index-based picks in the tests rely on.
     */
    private inline fun <reified T : View> views(): List<T> = all(suite.get().window.decorView).filterIsInstance<T>()

    private fun view(id: Int): View = suite.get().findViewById(id)!!

    /** The interstitial list's rows: header, the bid unit, header, the waterfall unit. */
    private fun rows() = views<RecyclerView>()[0].let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * Throws if a row's background is not a ColorDrawable. Tests compare these colors to notice
     * when a row is redrawn.
     */
    private fun color(row: View) = (row.background as ColorDrawable).color

    @Test
    fun generalScreenShowsAndChangesTheSettingsAndOpensTheConsentFlow() {
        // Out of test mode the consent SDK stand-in has no form, so the flow shows the SDK's dialog.
        open("testsuit.general", false, AdType.Interstitial)
        // These settings are global, so their values are saved here and restored in finally.
        val muted = CAS.settings.getMutedAdSounds()
        val debug = CAS.settings.debugMode
        try {
            assertEquals("testsuit.general", (view(R.id.labelCASID) as TextView).text)
            assertEquals(CAS.getSDKVersion(), (view(R.id.labelCASVersion) as TextView).text)
            view(R.id.switchMute).performClick()
            view(R.id.switchDebugMode).performClick()
            assertEquals(!muted, CAS.settings.getMutedAdSounds())
            assertEquals(!debug, CAS.settings.debugMode)
        } finally {
            CAS.settings.setMutedAdSounds(muted)
            CAS.settings.debugMode = debug
        }
        // The type switches take their listener a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The type switch starts on because the manager was built with Interstitial. One click
        // turns the type off in the manager.
        assertTrue(manager.isEnabled(AdType.Interstitial))
        view(R.id.switchInterEnabled).performClick()
        assertFalse(manager.isEnabled(AdType.Interstitial))

        // The platform is cleared before the flow starts, and the wait then looks for the accept
        // button in the latest dialog.
        SdkSettings.consentManager.currentPlatform = null
        view(R.id.buttonConsentFlow).performClick()
        until("consent dialog") {
            ShadowDialog.getLatestDialog()?.findViewById<View>(com.velvovik.sdk.android.R.id.cas_consent_accept) != null
        }
    }

    @Test
    fun unitListFollowsAnInterstitialLoadAndATapIgnoresAUnit() {
        open("testsuit.units", true)
        assertEquals(
            listOf("Bidding AdUnits", "1. YsoNetwork_Bid - Bid:$3.0000", "Waterfall AdUnits", "1. Ogury - 2.0000"),
            rows().map { it.findViewById<TextView>(R.id.content)!!.text.toString() })
        val before = color(rows()[1])
        manager.loadInterstitial()
        until("loaded") { manager.isInterstitialReady() }
        // The bid unit's row changes color once the load finishes, so polling compares it with the
        // color read before the load.
        until("bid unit redrawn as cached") { color(rows()[1]) != before }

        // The first tap on row 3 sets this unit's status to 16, and the second tap sets it back to
        // 2, so each tap toggles the row between ignored and not ignored.
        val ogury = (manager as MediationInternalEvents).getData(AdType.Interstitial, false, null)!![0]
        rows()[3].performClick()
        assertEquals(16, ogury.getStatus())
        // Idling lets the list redraw the row with its "Ignored" text.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(rows()[3].findViewById<TextView>(R.id.content)!!.text.contains("Ignored"))
        rows()[3].performClick()
        assertEquals(2, ogury.getStatus())
    }

    @Test
    fun debugPanelFollowsATestShow() {
        open("testsuit.panel", true)
        rows()[3].performClick() // Ogury ignored: the bid of YsoNetwork is shown
        manager.loadInterstitial()
        until("loaded") { manager.isInterstitialReady() }
        views<Button>().first { it.text == "Show Interstitial" }.performClick()
        until("ad screen opened") { shadowOf(suite.get()).peekNextStartedActivity() != null }
        val intent = shadowOf(suite.get()).nextStartedActivity
        assertEquals(YNWebViewActivity::class.java.name, intent.component?.className)
        // The suite is paused while the ad screen is in front and resumed after the close, as it
        // would be on a device.
        suite.pause()
        val screen = Robolectric.buildActivity(YNWebViewActivity::class.java, intent).setup()
        until("shown toast") { ShadowToast.getTextOfLatestToast() == "Interstitial Ad Shown YsoNetwork" }
        val root = screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (root.getChildAt(1) as Button).performClick()
        screen.pause().stop().destroy()
        until("closed toast") { ShadowToast.getTextOfLatestToast() == "Interstitial Ad Closed" }
        suite.resume()
        // Runs the main-thread work queued on resume, so the panel's texts and dialog are current
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()

        // The panel lists the shown unit once, together with its bid and its creative id.
        assertEquals(listOf("YsoNetwork(bid:$1.0) Id:creative-1"), views<TextView>().map { it.text.toString() }.filter { it.startsWith("YsoNetwork(") })
        val checklist = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Shown, Impression, Click, Completed, Closed, Failed
        assertEquals(listOf(true, true, false, false, true, false), (0 until 6).map { checklist.isItemChecked(it) })
    }

    @Test
    fun bannerSectionLoadsATestBannerAndItsUnitListFollowsTheSize() {
        open("testsuit.banner", true)
        // The third RecyclerView in tree order holds the banner units.
        val units = views<RecyclerView>()[2]
        fun texts() = (0 until units.childCount).map { units.getChildAt(it).findViewById<TextView>(R.id.content)!!.text.toString() }
        // The banner configuration has only the bid unit, at price 1.0, so no rows follow the
        // waterfall header.
        assertEquals(listOf("Bidding AdUnits", "1. YsoNetwork_Bid - Bid:$1.0000", "Waterfall AdUnits"), texts())
        views<Button>().first { it.text == "Load Banner" }.performClick()
        until("presented toast") { ShadowToast.getTextOfLatestToast() == "AdView Shown YsoNetwork" }
        assertEquals(listOf("YsoNetwork(bid:$1.0) Id:creative-1"), views<TextView>().map { it.text.toString() }.filter { it.startsWith("YsoNetwork(") })

        val size = views<Button>().first { it.text == "Size 320x50" }
        size.performClick()
        // The SDK's thread reads the new size's units; the list keeps its rows until the main thread redraws it.
        CASHandler.await(60000) {}
        // Right after the await the adapter still reports the three items of the old size. The
        // list drops to two rows only once the main thread redraws it.
        assertEquals(3, units.adapter!!.itemCount)
        until("medium rectangle list") { texts().size == 2 }
        // After the click the button names the medium rectangle size.
        assertEquals("Size 300x250", size.text)
    }
}
