package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.internal.services.SdkSettings
import com.velvovik.sdk.base.CASHandler

/**
 * Options of the user consent form. With [isEnabled] false the form is not shown automatically
 * at initialization.
 */
class ConsentFlow @JvmOverloads constructor(val isEnabled: Boolean = true) {

    /** Told the consent status when the form closes. */
    fun interface OnDismissListener {
        /**
         * Status: 3 obtained, 4 not required, 5 unavailable, 10 internal failure,
         * 11 no internet, 12 no UI context, 13 another dialog is already shown.
         */
        fun onConsentFlowDismissed(status: Int)
    }

    @JvmField
    var dismissListener: OnDismissListener? = null

    @JvmField
    var uiContext: Activity? = null

    @JvmField
    var privacyPolicyUrl: String? = null

    /** 1 means EEA. */
    @JvmField
    var debugGeography: Int = 1

    @JvmField
    var forceTesting: Boolean = false

    /**
     * Each setter returns this, so calls chain as in the manager builder.
     */
    fun withUIContext(activity: Activity): ConsentFlow {
        // Held as a strong reference to the activity until it is replaced.
        uiContext = activity
        return this
    }

    fun withDismissListener(listener: OnDismissListener): ConsentFlow {
        dismissListener = listener
        return this
    }

    /**
     * Shows the consent form now, on the main thread. While another form is shown the listener
     * gets 13.
     */
    fun show() {
        // Safe to call from any thread; the form itself is always shown through CASHandler.main.
        CASHandler.main { SdkSettings.consentManager.showPlatform(this, true, false) }
    }
}
