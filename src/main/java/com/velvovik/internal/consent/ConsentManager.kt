/*
 * Coordinates the consent flow: it chooses a consent platform, runs it, and reports the resulting
 * status to the flow's dismiss listener. showPlatform builds the UMP platform when consentPlatform
 * is 2 and UMP is available, otherwise the simple dialog, copies the flow settings onto it,
 * records it as currentPlatform and runs it on the main handler. Platforms report back through
 * postStatus, which clears currentPlatform, stores the status returned by the consent settings and
 * dispatches it. Only one platform can be current; any other request meanwhile gets status 13.
 * Remote config can change consentPlatform once services are ready.
 */
package com.velvovik.internal.consent

import android.util.Log
import com.velvovik.internal.findClassOrNull
import com.velvovik.internal.hideSystemBars
import com.velvovik.internal.main.CasServices
import com.velvovik.internal.main.ServicesListener
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

internal class ConsentManager : DebugUnit, ServicesListener {

    /**
     * Last reported status, either returned by applyConsentStatus or set directly for a disabled
     * platform.
     */
    var status = 0
    var currentPlatform: ConsentControllerBase? = null
    var presenting = false

    /**
     * Consumed by presentAutomatically or cleared by showPlatform, so automatic presentation
     * happens at most once.
     */
    var pendingFlow: ConsentFlow? = ConsentFlow()

    // 0 - disabled, 1 - simple GDPR dialog, 2 - Google UMP when included in build
    var consentPlatform: Int = 2

    override val logTag: String
        get() = "Consent Flow"

    fun postStatus(newStatus: Int, listener: ConsentFlow.OnDismissListener?) {
        // Cleared synchronously, before the posted work runs, so callbacks from the old platform
        // are ignored and a new request is not rejected with 13.
        currentPlatform = null
        presenting = false
        CASHandler.post {
            // The stored and dispatched status is whatever the consent settings return for
            // newStatus, which may differ from it.
            status = SdkSettings.consentSettings.applyConsentStatus(newStatus)
            presenting = false
            dispatchStatus(status, listener)
            if (!SdkSettings.isReady) {
                SdkSettings.window.hideSystemBars()
            }
        }
    }

    fun presentAutomatically(): Boolean {
        val flow = pendingFlow ?: return false
        pendingFlow = null
        if (!flow.isEnabled) return false

        if (consentPlatform == 0) {
            val dismissListener = flow.dismissListener
            // With consent disabled, no UI is shown: the listener gets 5 when GDPR applies and 4
            // otherwise.
            status = if (SdkSettings.consentSettings.isAppliesGDPR) {
                5
            } else {
                4
            }
            dispatchStatus(status, dismissListener)
            return false
        }
        if (SdkSettings.isTestMode) {
            flow.forceTesting = true
        }
        debug("Presented automatically", Log.DEBUG)
        presenting = true
        // Automatic presentation is non-interactive and gets the retry budget.
        CASHandler.main { showPlatform(flow, false, true) }
        return true
    }

    fun dispatchStatus(newStatus: Int, listener: ConsentFlow.OnDismissListener?) {
        debug(
            "Status: " + when (newStatus) {
                3 -> "obtained"
                4 -> "not required"
                5 -> "unavailable"
                11 -> "no internet connection"
                12 -> "failed without UI Context"
                13 -> "failed due to another dialog already shown"
                else -> "failed internal"
            },
            Log.DEBUG
        )
        if (listener != null) {
            // The listener runs on the main handler, and exceptions it throws are logged rather
            // than propagated.
            CASHandler.main {
                try {
                    listener.onConsentFlowDismissed(newStatus)
                } catch (t: Throwable) {
                    debug("On dismiss listener " + Log.getStackTraceString(t), Log.ERROR)
                }
            }
        }
    }

    override fun onServicesReady(services: CasServices) {
        services.config.remoteConfig?.apply {
            // optInt keeps the current value when the key is absent.
            consentPlatform = optInt("consentPlatform", consentPlatform)
        }
    }

    fun showPlatform(
        flow: ConsentFlow,
        interactive: Boolean,
        withRetries: Boolean
    ) {
        pendingFlow = null
        if (currentPlatform != null) {
            dispatchStatus(13, flow.dismissListener)
            return
        }
        if (consentPlatform == 0) {
            // Applies status 5 to the consent settings with no listener; the flow's own listener
            // is then given 4 or 5 directly.
            postStatus(5, null)
            val dismissListener = flow.dismissListener
            status = if (SdkSettings.consentSettings.isAppliesGDPR) {
                5
            } else {
                4
            }
            dispatchStatus(status, dismissListener)
            return
        }
        // Without flag bit 1 a flow with its own Activity is handed to a separate task
        if ((SdkSettings.flags and 1) != 1) {
            val uiContext = flow.uiContext
            if (uiContext != null) {
                CASHandler.post(ConsentFlowTask(uiContext, flow, interactive, withRetries))
                return
            }
        }

        val application = SdkSettings.contextService.applicationOrNull
        if (application == null) {
            // Without an application context, status 12 is applied with no listener and the flow's
            // listener is told directly.
            postStatus(12, null)
            dispatchStatus(12, flow.dismissListener)
            return
        }
        var platform: ConsentControllerBase? = null
        if (consentPlatform == 2) {
            // The class lookup keeps UMP types untouched unless the library is present at runtime.
            val ump = findClassOrNull(
                "com.google.android.ump.UserMessagingPlatform"
            )
            if (ump != null) {
                debug("Create Google User Messaging platform", Log.DEBUG)
                // A failure while constructing the UMP platform falls through to the simple
                // dialog.
                platform = try {
                    ConsentPlatformFactory.createPlatform(application)
                } catch (t: Exception) {
                    debug("Failed " + Log.getStackTraceString(t), Log.WARN)
                    null
                }
            }
            if (platform == null) {
                debug("Google User Messaging platform not included in build", Log.DEBUG)
            }
        }
        val currentPlatform = platform ?: run {
            debug("Create Simple GDPR platform", Log.DEBUG)
            ConsentDialogManager()
        }
        currentPlatform.interactive = interactive
        currentPlatform.uiContext = flow.uiContext
        currentPlatform.dismissListener = flow.dismissListener
        currentPlatform.privacyPolicyUrl = flow.privacyPolicyUrl
        currentPlatform.debugGeography = flow.debugGeography
        currentPlatform.forceTesting = flow.forceTesting
        // Explicit requests keep retryCount 0 and retain the activity only when the flow brought
        // none, so a flow with its own Activity ends with 12 rather than waiting.
        if (withRetries) {
            currentPlatform.retryCount = 3
        } else {
            currentPlatform.retainActivity = flow.uiContext == null
        }
        this.currentPlatform = currentPlatform
        presenting = true
        // The platform's run() then dispatches to prepare() on the main handler.
        CASHandler.main(currentPlatform)
    }
}
