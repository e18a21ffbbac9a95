package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

/**
 * Posted on the CAS thread for a flow with its own Activity while the settings are not marked
 * ready for consent (SdkSettings.flags bit 1): brings the settings up from that Activity, sets the
 * bit and shows the flow's platform on the main thread.
 */
class ConsentFlowTask(
    private val uiContext: Activity,
    private val flow: ConsentFlow,
    private val interactive: Boolean,
    private val withRetries: Boolean
) : Runnable {

    override fun run() {
        val manager = SdkSettings.consentManager
        try {
            SdkSettings.initialize(uiContext)
        } catch (t: Throwable) {
            manager.debug("Initialize failed " + Log.getStackTraceString(t), Log.ERROR)
            // A failed initialization ends the flow with status 10 for the dismiss listener, and
            // the ready bit stays unset.
            manager.dispatchStatus(10, flow.dismissListener)
            return
        }
        SdkSettings.flags = SdkSettings.flags or 1
        // The platform shows UI, so it is moved to the main thread.
        CASHandler.main { manager.showPlatform(flow, interactive, withRetries) }
    }
}
