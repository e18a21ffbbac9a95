package com.velvovik.example

import android.content.Intent
import android.os.Looper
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
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}
