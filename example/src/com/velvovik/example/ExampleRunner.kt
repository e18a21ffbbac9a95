package com.velvovik.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.velvovik.sdk.android.R as SdkR
import com.ysocorp.ysonetwork.webview.YNWebViewActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.bidding.BidServer
import stubs.config.ConfigServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Starts the example app under Robolectric with the configuration service and bid stand-ins, and
 * prints the SDK's log and the app's callbacks to the console. -Dexample.casId sets the CAS id
 * (empty for the builder's error path), -Dexample.seconds how long it waits for each step.
 * It plays the user: the consent dialog is read and accepted; once initialized, a show before
 * any load, then the loaded interstitial and
 * rewarded ads (their ad screen is clicked and closed), app-return ads with the app sent to the
 * background and back, a last-page ad without URL; the banner of the layout is tapped, then
 * hidden for longer than its refresh interval and shown again.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    private val seconds = (System.getProperty("example.seconds") ?: "3").toLong()
    private lateinit var host: ActivityController<MainActivity>
    private var consentShown = false

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val casId = System.getProperty("example.casId", "com.example.app")
        BidServer().use { bids ->
            bids.setMarkup("<yso-ad/>")
            ConfigServer(configWithBidder(bids.url())).use { server ->
                val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                    .putExtra("cas_id", casId)
                    // The bid stand-in is unpaid, and only test mode takes a bid without a price.
                    .putExtra("test_mode", System.getProperty("example.testMode")?.equals("true")
                        ?: casId.isNotEmpty())
                    .putExtra("cas_config_url", server.url)
                host = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
                windowVisible(true)
                if (!waitFor("onCASInitialized") || !log().contains("onCASInitialized: error=null")) return

                waitFor("onAdViewPresented")
                banner().getChildAt(0)?.performClick()

                click(R.id.example_show_interstitial)
                waitFor("onAdLoaded: Interstitial")
                waitFor("onAdLoaded: Rewarded")
                click(R.id.example_show_interstitial)
                playAd(1)
                click(R.id.example_show_rewarded)
                playAd(2)

                click(R.id.example_return_ads)
                waitFor("onAdLoaded: Interstitial", 2)
                // No app-return ad shows within 10 seconds of a closed ad.
                idle(10_000)
                println("Example: the app goes to the background and comes back")
                host.pause().stop()
                windowVisible(false)
                host.start().resume()
                windowVisible(true)
                playAd(3)

                click(R.id.example_last_page)
                idle(seconds * 1000)

                // The banner refreshes after its interval (the configuration's refresh_interval)
                // only while it is shown.
                val presented = log().split("onAdViewPresented").size - 1
                println("Example: the banner is hidden for 15 seconds")
                banner().visibility = View.GONE
                idle(15_000)
                println("Example: banners presented while hidden: ${log().split("onAdViewPresented").size - 1 - presented}")
                banner().visibility = View.VISIBLE
                waitFor("onAdViewPresented", presented + 1, 10)
            }
        }
    }

    /**
     * The example's configuration, with the bid stand-in as YsoNetwork's endpoint. Interstitial,
     * rewarded and banner ads are left to YsoNetwork alone, so the ads shown come from its bids.
     */
    private fun configWithBidder(endpoint: String): File {
        val dir = Files.createTempDirectory("example-config").toFile()
        File("stubs/config").listFiles()?.forEach { file ->
            val config = JSONObject(file.readText())
            val adapters = config.optJSONArray("adapters")
            for (i in 0 until (adapters?.length() ?: 0)) {
                val adapter = adapters!!.getJSONObject(i)
                if (adapter.optInt("id") == 25) adapter.put("endpoint", endpoint)
            }
            val units = config.optJSONArray("units")
            for (format in listOf("Interstitial", "Rewarded", "Banner")) {
                val prices = config.optJSONObject("prices")?.optJSONArray(format) ?: continue
                for (i in 0 until prices.length()) {
                    if (units?.optJSONObject(i)?.optInt("id") != 25) prices.put(i, 0)
                }
            }
            File(dir, file.name).writeText(config.toString())
        }
        return dir
    }

    private fun log(): String = host.get().findViewById<TextView>(R.id.example_log)!!.text.toString()

    private fun click(id: Int) {
        host.get().findViewById<Button>(id)!!.performClick()
        idle(100)
    }

    /** The user on the ad screen that the network opened: a tap on the ad, then the close button. */
    private fun playAd(closes: Int) {
        val started = { shadowOf(host.get()).peekNextStartedActivity() }
        val end = System.currentTimeMillis() + seconds * 1000
        while (started() == null && System.currentTimeMillis() < end) idle(10)
        val intent = shadowOf(host.get()).nextStartedActivity ?: return println("Example: no ad screen opened")
        // The app's activity is paused while the ad screen is in front, and resumed after it.
        host.pause()
        val screen = Robolectric.buildActivity(YNWebViewActivity::class.java, intent).setup()
        idle(100)
        val root = screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        root.getChildAt(0).performClick()
        (root.getChildAt(1) as Button).performClick()
        screen.pause()
        host.resume()
        screen.stop().destroy()
        waitFor("onClosed", closes)
    }

    /** Robolectric's window manager never tells the window whether it is visible: do as it would. */
    private fun windowVisible(visible: Boolean) {
        val window = host.get().window.decorView.parent
        window.javaClass.getMethod("dispatchAppVisibility", Boolean::class.java).invoke(window, visible)
    }

    private fun banner(): ViewGroup = host.get().findViewById(R.id.example_banner)!!

    private fun waitFor(text: String, count: Int = 1, extraSeconds: Int = 0): Boolean {
        val end = System.currentTimeMillis() + (seconds + extraSeconds) * 1000
        while (log().split(text).size - 1 < count) {
            if (System.currentTimeMillis() > end) return false
            idle(10)
        }
        return true
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The user's part in the consent dialog: read it, then tap accept.
            val dialog = ShadowDialog.getLatestDialog()
            if (!consentShown && dialog?.isShowing == true) {
                consentShown = true
                val texts = ArrayList<String>()
                dialog.window?.decorView?.let { collectTexts(it, texts) }
                println("Consent dialog: " + texts.joinToString(" | "))
                dialog.findViewById<View>(SdkR.id.cas_consent_accept)?.performClick()
            }
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        if (view is TextView && view.text.isNotEmpty()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
