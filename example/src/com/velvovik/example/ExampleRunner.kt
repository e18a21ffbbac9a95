package com.velvovik.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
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
 * (empty for the builder's error path), -Dexample.seconds how long it runs after the init
 * callback (which it waits for up to 20 s), or after the app-return ad once both screen ads closed.
 * It plays the user: a show before any load, the consent dialog read and accepted, each ad
 * screen tapped (YsoNetwork's) and closed, then app-return ads with the app sent to the background
 * and back, and a last-page ad without URL.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    private val seconds = (System.getProperty("example.seconds") ?: "2").toLong()
    private lateinit var host: ActivityController<MainActivity>
    private var consentShown = false

    @Test
    fun run() {
        ShadowLog.stream = System.out
        BidServer().use { bids ->
            bids.setMarkup("<yso-ad/>")
            ConfigServer(configWithBidder(bids.url())).use { server ->
                val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                    .putExtra("cas_id", System.getProperty("example.casId", "com.example.app"))
                    .putExtra("test_mode", System.getProperty("example.testMode") == "true")
                    .putExtra("cas_config_url", server.url)
                host = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
                click(R.id.example_show_interstitial)
                if (waitFor("onCASInitialized", within = 20)) idle(seconds * 1000)
                if (!waitFor("Rewarded onClosed", within = 10)) return

                click(R.id.example_return_ads)
                waitFor("onAdLoaded: Interstitial", count = 2)
                // No app-return ad shows within 10 seconds of a closed ad.
                idle(10_000)
                println("Example: the app goes to the background and comes back")
                host.pause().stop()
                host.start().resume()
                waitFor("Interstitial onClosed", count = 2)
                click(R.id.example_last_page)
                idle(seconds * 1000)
            }
        }
    }

    /** The configurations of stubs/config, with the bid stand-in as YsoNetwork's endpoint. */
    private fun configWithBidder(endpoint: String): File {
        val dir = Files.createTempDirectory("example-config").toFile()
        File("stubs/config").listFiles()?.forEach { file ->
            val config = JSONObject(file.readText())
            val adapters = config.optJSONArray("adapters")
            for (i in 0 until (adapters?.length() ?: 0)) {
                val adapter = adapters!!.getJSONObject(i)
                if (adapter.optInt("id") == 25) adapter.put("endpoint", endpoint)
            }
            File(dir, file.name).writeText(config.toString())
        }
        return dir
    }

    private fun click(id: Int) {
        host.get().findViewById<Button>(id)!!.performClick()
        idle(100)
    }

    private fun waitFor(text: String, count: Int = 1, within: Long = seconds): Boolean {
        val log = host.get().findViewById<TextView>(R.id.example_log)!!
        val end = System.currentTimeMillis() + within * 1000
        while (log.text.split(text).size - 1 < count) {
            if (System.currentTimeMillis() > end) return false
            idle(20)
        }
        return true
    }

    /** Runs the main thread with the real clock, and plays the user's part in what opens. */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            // The consent dialog: read it, then tap accept.
            val dialog = ShadowDialog.getLatestDialog()
            if (!consentShown && dialog?.isShowing == true) {
                consentShown = true
                val texts = ArrayList<String>()
                dialog.window?.decorView?.let { collectTexts(it, texts) }
                println("Consent dialog: " + texts.joinToString(" | "))
                dialog.findViewById<View>(R.id.cas_consent_accept)?.performClick()
            }
            // A full-screen ad: its screen opens; YsoNetwork's is tapped, then the user closes it.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { ad ->
                @Suppress("UNCHECKED_CAST")
                val screen = Robolectric.buildActivity(Class.forName(ad.component!!.className) as Class<Activity>, ad).setup()
                shadowOf(Looper.getMainLooper()).idle()
                if (screen.get() is YNWebViewActivity) {
                    val root = screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
                    root.getChildAt(0).performClick()
                }
                screen.apply { get().finish() }.pause().stop().destroy()
            }
        } while (System.currentTimeMillis() < end)
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        if (view is TextView && view.text.isNotEmpty()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
