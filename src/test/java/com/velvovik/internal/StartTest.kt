/*
 * Checks what CAS.buildManager()...build() does at start. With a valid CAS id it fetches that id's
 * configuration from a local config server, initializes the networks listed and prepares ad
 * loaders; with an empty id it fails at once. awaitInit() pumps the main looper until the
 * completion listener has stored its result, which the assertions then read.
 */
package com.velvovik.internal

import android.os.Looper
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.adapters.YsoNetworkAdapter
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.internal.mediation.InvalidManager
import com.velvovik.internal.mediation.MediationSdkFactory
import com.velvovik.internal.mediation.NullAdapter
import com.velvovik.sdk.AdFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.config.ConfigServer
import java.io.File

/** CAS.buildManager() ... build(): the configuration of the CAS id, its adapters and units. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun awaitInit(result: () -> InitialConfiguration?): InitialConfiguration {
        // Allows up to 30 s of wall-clock time; the loop ends early once a result arrives.
        val end = System.currentTimeMillis() + 30_000
        while (result() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Reads the result once more after the loop, so a result delivered at the last moment
        // still counts.
        return result() ?: throw AssertionError("onCASInitialized not called")
    }

    @Test
    fun buildInitializesManagerFromConfiguration() {
        ConfigServer(File("stubs/config")).use { server ->
            var result: InitialConfiguration? = null
            val manager = CAS.buildManager()
                .withCasId("com.example.app")
                .withMediationExtras("cas_config_url", server.url)
                .withCompletionListener { result = it }
                .build(app)
            val config = awaitInit { result }

            assertNull(config.error)
            assertEquals(0, config.errorCode)
            assertSame(manager, config.manager)
            assertEquals("US", config.countryCode)
            // Exactly one configuration request was made, for the manager's own CAS id.
            assertEquals(listOf("com.example.app"), server.requested)
            val yso = MediationSdkFactory.getNetwork(25).adapter
            assertTrue(yso is YsoNetworkAdapter && yso.isInitialized)
            // The network at index 0 still has NullAdapter after init.
            assertSame(NullAdapter, MediationSdkFactory.getNetwork(0).adapter)
            val main = MainAdFactory.findAdapter("com.example.app")!!
            assertNotNull(main.loaders[AdFormat.INTERSTITIAL.value])
            // The main adapter holds a loader for interstitials but none for native ads.
            assertNull(main.loaders[AdFormat.NATIVE.value])
        }
    }

    @Test
    fun emptyCasIdWithoutTestModeReportsConfigurationError() {
        var result: InitialConfiguration? = null
        val manager = CAS.buildManager()
            .withCasId("")
            .withTestAdMode(false)
            .withCompletionListener { result = it }
            .build(app)

        assertTrue(manager is InvalidManager)
        // No wait here: the listener has already run inside build(), so the result is set by the
        // time build returns.
        assertEquals(10, result!!.errorCode)
        assertEquals("Not registered ID", result!!.error)
    }
}
