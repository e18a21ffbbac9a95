package com.velvovik.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvovik.sdk.android.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.config.ConfigServer
import java.io.File

/**
 * Starts the example app under Robolectric with the configuration service stand-in, and prints
 * the SDK's log and the app's callbacks to the console. -Dexample.casId sets the CAS id (empty
 * for the builder's error path), -Dexample.seconds how long it runs.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        ConfigServer(File("stubs/config")).use { server ->
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .putExtra("cas_id", System.getProperty("example.casId", "com.example.app"))
                .putExtra("test_mode", System.getProperty("example.testMode") == "true")
                .putExtra("cas_config_url", server.url)
            Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            val end = System.currentTimeMillis() + (System.getProperty("example.seconds") ?: "3").toLong() * 1000
            var consentShown = false
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                // The user's part in the consent dialog: read it, then tap accept.
                val dialog = ShadowDialog.getLatestDialog()
                if (!consentShown && dialog?.isShowing == true) {
                    consentShown = true
                    val texts = ArrayList<String>()
                    dialog.window?.decorView?.let { collectTexts(it, texts) }
                    println("Consent dialog: " + texts.joinToString(" | "))
                    dialog.findViewById<View>(R.id.cas_consent_accept)?.performClick()
                }
                Thread.sleep(20)
            }
        }
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        if (view is TextView && view.text.isNotEmpty()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
