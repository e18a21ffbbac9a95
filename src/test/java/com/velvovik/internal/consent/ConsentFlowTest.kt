/*
 * Opens the consent flow as an app would, then checks the dialog, the status reported to the
 * dismiss listener and where the answer ends up: the shared consent settings and an initialized
 * network adapter. All tests use the SDK's shared consent manager. reset() therefore clears its
 * platform, pending flow and regulation before each test, and dropAdapter() empties the adapter
 * slot a test filled. Work runs on the CAS thread and then the main looper, so settle() and
 * showDialog() alternate between the two. One test covers the IAB preference reader and one covers
 * the Google platform chosen by remote settings.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.ConsentFlow
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.velvovik.internal.main.AdPriorityConfig
import com.velvovik.internal.main.CasServices
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The consent flow as an app opens it: ConsentFlow().withUIContext(..).show(). */
@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val statuses = ArrayList<Int>()
    /**
     * A singleton shared with the SDK and with other tests, which is why reset() runs before each
     * test.
     */
    private val manager = SdkSettings.consentManager

    /** An initialized network adapter that keeps the consent it is told. */
    private class PrivacyAdapter : MediationAdapterBase() {
        var consent: Boolean? = null
        override fun getSDKVersion() = "1"
        override fun getAdapterVersion() = "1"
        override val logTag get() = "Privacy"
        override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
            // Asks for consent for id 29, the same index as the network slot the test puts this
            // adapter in.
            consent = privacy.hasConsent(29)
        }
    }

    @Before
    fun reset() {
        manager.currentPlatform = null
        manager.pendingFlow = null
        // Each test starts from platform 1, under which the flow shows the SDK's own
        // ConsentDialog; the Google test switches to 2 through remote settings.
        manager.consentPlatform = 1
        SdkSettings.consentSettings.setRegulation(null)
    }

    @After
    fun dropAdapter() {
        MediationNetwork.items[29]?.adapter = null
    }

    /** Runs the CAS thread and the main thread until the listener heard a status. */
    private fun settle(count: Int = 1) {
        // Runs at most 20 rounds and returns as soon as enough statuses have arrived, so a missing
        // status fails the assertion instead of hanging.
        repeat(20) {
            if (statuses.size >= count) return
            CASHandler.await(60000) {}
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A shown dialog with the form: forced, so an answer stored by another test does not skip it. */
    private fun showDialog(): android.app.Dialog {
        ConsentFlow().withUIContext(activity).withDismissListener { statuses += it }
            .apply { forceTesting = true }.show()
        // Five rounds give the flow time to open its dialog before the dialog is checked.
        repeat(5) {
            CASHandler.await(60000) {}
            shadowOf(Looper.getMainLooper()).idle()
        }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is ConsentDialog && dialog.isShowing)
        return dialog
    }

    @Test
    fun acceptIsReportedAndReachesAdapters() {
        // Marked initialized so that privacy changes are delivered to it.
        val adapter = PrivacyAdapter().apply { isInitialized = true }
        MediationNetwork.items[29]!!.adapter = adapter
        val dialog = showDialog()
        assertTrue(dialog.requireViewById<TextView>(R.id.cas_consent_body).text.contains("Privacy Policy"))
        assertEquals(3, dialog.requireViewById<LinearLayout>(R.id.cas_consent_agrees).childCount)
        assertEquals("Decline", dialog.requireViewById<TextView>(R.id.cas_consent_decline).text.toString())

        dialog.requireViewById<Button>(R.id.cas_consent_accept).performClick()
        settle()
        // Accepting reports status 3 and passes consent on to the adapter.
        assertEquals(listOf(3), statuses)
        assertEquals(true, adapter.consent)
    }

    @Test
    fun ccpaDeclineReadsDoNotSellAndOptsOut() {
        SdkSettings.consentSettings.setRegulation("ccpa")
        // Under CCPA the decline button shows the do-not-sell label.
        val decline = showDialog().requireViewById<TextView>(R.id.cas_consent_decline)
        assertEquals("Do not sell my personal information", decline.text.toString())

        decline.performClick()
        settle()
        assertEquals(listOf(3), statuses)
        // Declining under CCPA both withholds consent for id 29 and sets the US sale opt-out.
        assertEquals(false, SdkSettings.consentSettings.hasConsent(29))
        assertEquals(true, SdkSettings.consentSettings.isOptOutSaleUS())
    }

    @Test
    fun secondShowWhileOpenReportsAlreadyRunning() {
        val dialog = showDialog()
        // This show is not forced, yet because a dialog is already open it reports 13 at once and
        // leaves the dialog showing.
        ConsentFlow().withUIContext(activity).withDismissListener { statuses += it }.show()
        settle()
        assertEquals(listOf(13), statuses)
        assertTrue(dialog.isShowing)
    }

    /** Preferences the app clears clear every IAB value read from them, the GPP ones too. */
    @Test
    fun clearedPreferencesClearTheGppConsent() {
        val reader = IabConsentReader()
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        preferences.registerOnSharedPreferenceChangeListener(reader)
        // commit() writes synchronously, so the reader has been notified before the assertion
        // runs; "2_7" yields section ids 2 and 7.
        preferences.edit().putString("IABGPP_HDR_GppString", "DBABMA~CPXxRfAPXxRfA").putString("IABGPP_GppSID", "2_7").commit()
        assertEquals(listOf(2, 7), reader.gppSectionIds?.toList())

        // Clearing also notifies the reader, which must drop both GPP values.
        preferences.edit().clear().commit()
        assertEquals(null to null, reader.gppString to reader.gppSectionIds)
    }

    @Test
    fun googlePlatformFromRemoteConfigRunsItsForm() {
        val config = AdPriorityConfig(JSONObject("""{"settings":{"consentPlatform":2}}"""))
        // onServicesReady hands over the remote settings, which switch the platform to 2 for this
        // flow.
        manager.onServicesReady(CasServices("consent", config))
        ConsentFlow().withUIContext(activity).withDismissListener { statuses += it }
            .apply { forceTesting = true }.show()
        settle()
        assertEquals(listOf(3), statuses)
        val info = UserMessagingPlatform.getConsentInformation(activity)
        // The consent status in the UMP library ends as OBTAINED.
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, info.consentStatus)
    }
}
