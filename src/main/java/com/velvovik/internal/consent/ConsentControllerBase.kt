/*
 * Defines the shared lifecycle of a consent platform, which the consent manager runs as a
 * Runnable. run() calls prepare() until a subclass sets prepared, then calls show(), and turns any
 * thrown error into status 10. findActivity() resolves a usable Activity or ends the attempt with
 * status 12. finish() either schedules a retry, keeps the platform waiting for an activity, or
 * posts the final status to the manager and drops the activity and listener. run, finish and
 * fallbackToSimple do nothing once this object is no longer the manager's currentPlatform.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.StringUtils
import com.velvovik.internal.content.screen.ScreenAdPresenter
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

abstract class ConsentControllerBase : Runnable {

    var interactive: Boolean = false
    var forceTesting: Boolean = false
    /**
     * Retry budget for status 11: finish retries only while it is above 1, decrementing each time,
     * so 3 gives two retries (3 to 2, 2 to 1) and then status 11 is posted.
     */
    var retryCount = 0
    var privacyPolicyUrl: String? = null
    var uiContext: Activity? = null
    var dismissListener: ConsentFlow.OnDismissListener? = null
    var prepared = false

    /**
     * When true, status 12 only clears uiContext and leaves this platform current instead of
     * ending the flow.
     */
    var retainActivity = true

    // 1 is the EEA debug geography of Google UMP
    var debugGeography: Int = 1

    override fun run() {
        val sdk = SdkSettings.consentManager
        // Work scheduled for a platform that has since been replaced or finished is ignored.
        if (sdk.currentPlatform != this) return
        try {
            if (prepared) {
                show()
            } else {
                prepare()
            }
        } catch (t: Throwable) {
            sdk.debug(
                StringUtils.withTrailing(
                    if (prepared) "Show failed" else "Prepare failed", ' '
                ).append(Log.getStackTraceString(t)).toString(),
                Log.WARN
            )
            // Any failure in prepare or show ends the flow with the internal failure status.
            finish(10)
        }
    }

    abstract fun prepare()

    abstract fun show()

    fun findActivity(): Activity? {
        // An explicitly passed Activity wins over the context service's current activity.
        val activity = uiContext ?: SdkSettings.contextService.activityOrNull
        return if (activity == null) {
            SdkSettings.consentManager.debug("Activity is null", Log.ERROR)
            finish(12)
            null
        } else if (activity.window == null) {
            SdkSettings.consentManager.debug(
                "Activity with null windows is passed in.",
                Log.ERROR
            )
            finish(12)
            null
        } else if (activity.isDestroyed) {
            SdkSettings.consentManager.debug("Activity is destroyed", Log.ERROR)
            finish(12)
            null
        } else if (ScreenAdPresenter.activeScreenAd != null) {
            SdkSettings.consentManager.debug(
                "Fullscreen Ad is visible",
                Log.WARN
            )
            finish(12)
            null
        } else {
            // Cached so later retries and show() reuse the same activity.
            uiContext = activity
            activity
        }
    }

    open fun finish(newStatus: Int) {
        val manager = SdkSettings.consentManager
        if (manager.currentPlatform != this) return
        when (newStatus) {
            11 -> {
                // Retry after a second unless the user is tagged as under age
                if (retryCount > 1 && SdkSettings.consentSettings.underAgeTag != 1) {
                    retryCount--
                    CASHandler.main(1000, this)
                    return
                }
            }
            12 -> {
                if (retainActivity) {
                    uiContext = null
                    // The flow stays open: presenting and currentPlatform remain set, and a new
                    // showPlatform call meanwhile gets status 13.
                    return
                }
            }
        }
        manager.postStatus(newStatus, dismissListener)
        uiContext = null
        dismissListener = null
    }

    fun fallbackToSimple() {
        val manager = SdkSettings.consentManager
        if (manager.currentPlatform != this) return
        // The simple dialog has nothing further to fall back to, so it ends as an internal
        // failure.
        if (this is ConsentDialogManager) {
            manager.postStatus(10, dismissListener)
            return
        }
        // Switching the manager's platform to 1 makes later flows use the simple dialog too.
        manager.consentPlatform = 1
        manager.debug("Create Simple GDPR platform", Log.DEBUG)

        val platform = ConsentDialogManager()
        platform.dismissListener = dismissListener
        platform.uiContext = uiContext
        platform.privacyPolicyUrl = privacyPolicyUrl
        platform.retainActivity = retainActivity
        platform.interactive = interactive
        platform.forceTesting = forceTesting
        platform.debugGeography = debugGeography
        platform.retryCount = retryCount
        // Once replaced, this instance's pending callbacks fail the currentPlatform check and do
        // nothing.
        manager.currentPlatform = platform
        platform.run()
    }
}
