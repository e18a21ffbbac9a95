package com.velvovik.example

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.config.ConfigServer
import java.io.File

/**
 * Starts the example app under Robolectric with the configuration service stand-in, and prints
 * the SDK's log and the app's callbacks to the console. -Dexample.casId sets the CAS id (empty
 * for the builder's error path), -Dexample.seconds how long it runs after the init callback.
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
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            val log = activity.findViewById<TextView>(R.id.example_log)!!
            // Runs until the init listener has answered (at most 20 s), then some seconds more.
            var end = System.currentTimeMillis() + 20_000
            var answered = false
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                if (!answered && log.text.contains("onCASInitialized")) {
                    answered = true
                    end = System.currentTimeMillis() + (System.getProperty("example.seconds") ?: "2").toLong() * 1000
                }
            }
        }
    }
}
