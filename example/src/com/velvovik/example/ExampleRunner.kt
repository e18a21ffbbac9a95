package com.velvovik.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvovik.testsuit.TestSuitActivity
import dortanex.tech.dsp.R as MadexR
import dortanex.tech.dsp.presentation.activities.BaseAdActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import com.velvovik.sdk.nativead.CASNativeView
import stubs.bidding.BidServer
import stubs.config.ConfigServer
import stubs.madex.MadexAdServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Starts the example app under Robolectric with the configuration service stand-in, and prints
 * the SDK's log and the app's callbacks to the console. -Dexample.casId sets the CAS id (empty
 * for the builder's error path), -Dexample.seconds how long it runs after the init callback.
 * Once both screen ads closed, it taps "Show interstitial" with nothing loaded, enables app-return
 * ads, sends the app to the background and back, and sets a last-page ad without URL; it taps the
 * layout's banner, then hides it for longer than its refresh interval and shows it again. YsoNetwork
 * bids come from the bid stand-in, its "endpoint" in the run's copy of the configurations.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {

    @Test
    fun run() {
        // Routes the SDK's and the app's android.util.Log output to the console, which is where
        // the run's results appear.
        ShadowLog.stream = System.out
        val bids = BidServer("yso").apply { setMarkup("<yso-ad/>") }
        val oguryBids = BidServer("ogury").apply { setMarkup("<ogury-ad/>"); setPrice(1.8) }
        // The Madex ad server stand-in fills the Madex units of com.example.madex, whose endpoint it is.
        val madex = MadexAdServer()
        madex.addPlacement("madex-inter", "banner", 5000, 0, JSONObject().put("skipButton", true).put("skipDelay", 0))
        madex.addPlacement("madex-reward", "video", 1000, 0, null)
        madex.addPlacement("madex-banner", "banner", 0, 0, null)
        // use closes the configuration server when the block ends, also on an exception; the bid
        // and Madex servers are closed after it.
        ConfigServer(configWithBidder(bids.url(), oguryBids.url()), mapOf("madex_url" to madex.url())).use { server ->
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .putExtra("cas_id", System.getProperty("example.casId", "com.example.app"))
                .putExtra("test_mode", System.getProperty("example.testMode") == "true")
                .putExtra("cas_config_url", server.url)
            // setup() takes the activity through create, start and resume, so onCreate builds the
            // manager here.
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            val activity = controller.get()
            // The app's window only counts as visible once this is dispatched by hand.
            windowVisible(activity, true)
            val log = activity.findViewById<TextView>(R.id.example_log)!!
            // Runs until the init listener has answered (at most 20 s), then while the app prints.
            var end = System.currentTimeMillis() + 20_000
            var answered = false
            var logged = 0
            var consentShown = false
            var nativeTapped = false
            var bannerTapped = false
            val banner = activity.findViewById<ViewGroup>(R.id.example_banner)!!
            fun step() {
                shadowOf(Looper.getMainLooper()).idle()
                // Latched: it stays true once the init line has appeared.
                if (!answered && log.text.contains("onCASInitialized")) answered = true
                // After the init listener, each new line of the app gives it some seconds more.
                if (answered && log.text.length != logged) {
                    logged = log.text.length
                    // Defaults to 2 seconds; a non-numeric property throws NumberFormatException.
                    end = System.currentTimeMillis() + (System.getProperty("example.seconds") ?: "2").toLong() * 1000
                }
                // The user's part in the consent dialog: read it, then tap accept.
                val dialog = ShadowDialog.getLatestDialog()
                // Handled once; dialog is kept so the native step can tell the popup from it.
                if (!consentShown && dialog?.isShowing == true) {
                    consentShown = true
                    val texts = ArrayList<String>()
                    dialog.window?.decorView?.let { collectTexts(it, texts) }
                    println("Consent dialog: " + texts.joinToString(" | "))
                    // With no accept button in the dialog, nothing is clicked and the run goes on.
                    dialog.findViewById<View>(R.id.cas_consent_accept)?.performClick()
                }
                // The user's part in the native ad: tap its call to action, then its "Ad" label,
                // which opens the ad's info popup; read the popup and close it.
                if (!nativeTapped && log.text.contains("Native rendered")) {
                    nativeTapped = true
                    val native = activity.findViewById<CASNativeView>(R.id.example_native)!!
                    native.callToActionView?.performClick()
                    native.adLabelView?.performClick()
                    // The identity check keeps the consent dialog from being read and dismissed as
                    // the popup.
                    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !== dialog }?.let { popup ->
                        val texts = ArrayList<String>()
                        popup.window?.decorView?.let { collectTexts(it, texts) }
                        println("${popup.javaClass.simpleName}: " + texts.joinToString(" | "))
                        popup.dismiss()
                    }
                }
                // The user taps the banner once.
                if (!bannerTapped && log.text.contains("Banner onAdViewPresented")) {
                    bannerTapped = true
                    // Clicks the first child of the banner's view when that view is a group, else
                    // the view itself.
                    val ad = banner.getChildAt(0)
                    ((ad as? ViewGroup)?.getChildAt(0) ?: ad)?.performClick()
                }
                // A 20 ms sleep followed by 20 ms of looper time keeps the main clock in step with
                // the wall clock.
                Thread.sleep(20)
                // The main clock follows the real one, so delayed callbacks run too.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                // The user's part in a full-screen ad: its screen opens, the user taps the ad, then closes it.
                // The app's activity is paused while the ad screen is in front.
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { ad ->
                    @Suppress("UNCHECKED_CAST")
                    val screen = Class.forName(ad.component!!.className) as Class<Activity>
                    // The ad screen runs between pause and resume, as a real app's activity would
                    // be covered by it.
                    controller.pause()
                    Robolectric.buildActivity(screen, ad).setup().apply {
                        // Madex screens play through their WebView; any other screen gets its
                        // first content view tapped and is finished.
                        val madexScreen = get() as? BaseAdActivity
                        if (madexScreen != null) playMadexAd(madexScreen) else {
                            val page = get().findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
                            ((page as? ViewGroup)?.getChildAt(0) ?: page)?.performClick()
                            get().finish()
                        }
                    }.pause().stop().destroy()
                    controller.resume()
                }
            }
            // Stops only when no new line has come for the set number of seconds, or 20 s pass
            // without the init callback.
            while (System.currentTimeMillis() < end) step()
            // With both screen ads closed nothing is loaded, so a show fails. App-return ads: no
            // return shows within 10 s of a closed ad; then the app goes to the background and
            // comes back. A last-page ad without URL is refused.
            if (log.text.contains("Rewarded onClosed")) {
                activity.findViewById<View>(R.id.example_show_interstitial)!!.performClick()
                step()
                activity.findViewById<View>(R.id.example_return_ads)!!.performClick()
                val quiet = System.currentTimeMillis() + 10_000
                while (System.currentTimeMillis() < quiet) step()
                println("Example: the app goes to the background and comes back")
                // Visibility goes false after stop and true after resume, the order a real window
                // would report.
                controller.pause().stop()
                windowVisible(activity, false)
                controller.start().resume()
                windowVisible(activity, true)
                end = System.currentTimeMillis() + 10_000
                while (System.currentTimeMillis() < end) step()
                activity.findViewById<View>(R.id.example_last_page)!!.performClick()
                step()
            }
            // The banner refreshes after its interval only while it is shown: it is hidden for 15 s,
            // then shown until the next one is presented.
            if (log.text.contains("Banner onAdViewPresented")) {
                // Counts occurrences: two presentations split the text into three parts, giving 2.
                val presented = { log.text.split("Banner onAdViewPresented").size - 1 }
                val before = presented()
                println("Example: the banner is hidden for 15 seconds")
                banner.visibility = View.GONE
                val hidden = System.currentTimeMillis() + 15_000
                while (System.currentTimeMillis() < hidden) step()
                println("Example: banners presented while hidden: ${presented() - before}")
                banner.visibility = View.VISIBLE
                val shown = System.currentTimeMillis() + 15_000
                // Ends at the first new presentation, or after 15 s if none comes.
                while (presented() == before && System.currentTimeMillis() < shown) step()
            }
            // -Dexample.testSuite=true: the app's "Test suite" button, then the screen it opens.
            if (System.getProperty("example.testSuite") == "true") {
                activity.findViewById<View>(R.id.example_test_suite)!!.performClick()
                val suite = Robolectric.buildActivity(TestSuitActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
                // Advances the main clock 2 s without waiting in real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                val texts = ArrayList<String>()
                collectTexts(suite.get().window.decorView, texts)
                println("Test suite: " + texts.joinToString(" | "))
                // Its banner section: a test banner, then the units of the medium rectangle size.
                for (button in arrayOf("Load Banner", "Size 320x50")) {
                    val found = ArrayList<View>()
                    suite.get().window.decorView.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT)
                    found.firstOrNull()?.performClick()
                    // 50 steps give about one second of main-looper time (20 ms each).
                    repeat(50) { step() }
                }
                texts.clear()
                collectTexts(suite.get().window.decorView, texts)
                println("Test suite after the test banner: " + texts.joinToString(" | "))
            }
            // destroy runs MainActivity.onDestroy, which destroys the native ads; the idle lets
            // its posted work run.
            controller.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
        }
        bids.close()
        oguryBids.close()
        madex.close()
    }

    /** A Madex ad screen: its page loads and plays (a rewarded video to its end), then the user taps its action button. */
    private fun playMadexAd(screen: BaseAdActivity) {
        // Robolectric's WebView loads no page, so the page-finished callback is called by hand.
        screen.webView.let { shadowOf(it).webViewClient.onPageFinished(it, "about:blank") }
        // Moves the clock 1.1 s so the ad's timed steps have run before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        screen.findViewById<View>(MadexR.id.action_button)?.performClick()
    }

    /** The configurations of stubs/config, with the bid stand-ins as YsoNetwork's and Ogury's endpoints. */
    private fun configWithBidder(endpoint: String, oguryEndpoint: String): File {
        val dir = Files.createTempDirectory("example-config").toFile()
        // The path is relative to the working directory; a missing directory gives null and an
        // empty copy.
        File("stubs/config").listFiles()?.forEach { file ->
            val config = JSONObject(file.readText())
            val adapters = config.optJSONArray("adapters")
            // A configuration without "adapters" loops zero times and is copied unchanged.
            for (i in 0 until (adapters?.length() ?: 0)) {
                val adapter = adapters!!.getJSONObject(i)
                // In AdNetwork's list, 25 is YsoNetwork and 20 is Ogury.
                if (adapter.optInt("id") == 25) adapter.put("endpoint", endpoint)
                if (adapter.optInt("id") == 20) adapter.put("endpoint", oguryEndpoint)
            }
            // File names are kept, so the server finds each configuration under its usual name.
            File(dir, file.name).writeText(config.toString())
        }
        return dir
    }

    /** Robolectric's window manager never tells the window whether it is visible: do as it would. */
    private fun windowVisible(activity: Activity, visible: Boolean) {
        val window = activity.window.decorView.parent
        window.javaClass.getMethod("dispatchAppVisibility", Boolean::class.java).invoke(window, visible)
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        // GONE and INVISIBLE subtrees are skipped, so hidden texts are never printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
