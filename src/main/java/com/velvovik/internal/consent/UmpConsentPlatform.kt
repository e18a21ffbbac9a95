/*
 * Implements consent through Google UMP. prepare requests a consent info update carrying the
 * under-age tag and optional debug settings; on success it marks the platform prepared and calls
 * show, which either maps the UMP consent status to a final code or loads and shows the consent
 * form. Form dismissal maps the outcome to 3, 4 or an error. All failures go through
 * handleFormError, which maps UMP error codes to SDK statuses or hands over to the simple dialog.
 * This object is itself every UMP listener, so it is passed as both success and failure callback.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.cleversolutions.ads.android.CAS
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class UmpConsentPlatform(context: Context) : ConsentControllerBase(),
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentForm.OnConsentFormDismissedListener {

    private val consentInfo = UserMessagingPlatform.getConsentInformation(context)
    /**
     * Holds a form that loaded while no activity was usable, so a later show() presents it without
     * loading again.
     */
    private var loadedForm: ConsentForm? = null
    /**
     * Guards against a second info request while one is in flight.
     */
    private var requesting = false

    override fun onConsentFormDismissed(error: FormError?) {
        // OBTAINED counts as success even when an error came with the dismissal; the error is only
        // logged.
        if (consentInfo.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            if (error != null) {
                SdkSettings.consentManager.debug(
                    "Dismissed with error: " + error.message,
                    Log.ERROR
                )
            }
            interactive = false
            finish(3)
        } else if (error == null) {
            finish(4)
        } else {
            handleFormError(error)
        }
    }

    override fun onConsentFormLoadFailure(error: FormError) {
        handleFormError(error)
    }

    override fun onConsentFormLoadSuccess(consentForm: ConsentForm) {
        loadedForm = consentForm
        val activity = findActivity()
        if (activity != null) {
            loadedForm = null
            SdkSettings.consentManager.debug("Show Google UMP form", Log.DEBUG)
            consentForm.show(activity, this)
        }
    }

    override fun onConsentInfoUpdateFailure(error: FormError) {
        requesting = false
        handleFormError(error)
    }

    override fun onConsentInfoUpdateSuccess() {
        SdkSettings.consentManager.debug("Update Consent info success", Log.VERBOSE)
        requesting = false
        // Marks the platform prepared so that any later run() goes straight to show().
        prepared = true
        // This callback runs outside run()'s try block, so it repeats the same error handling.
        try {
            show()
        } catch (t: Throwable) {
            SdkSettings.consentManager.debug(
                "Show failed " + Log.getStackTraceString(t),
                Log.WARN
            )
            finish(10)
        }
    }

    override fun prepare() {
        if (requesting) return
        val activity = findActivity() ?: return
        SdkSettings.consentManager.debug("Request Consent info update", Log.VERBOSE)
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(SdkSettings.consentSettings.underAgeTag == 1)
        val settings = CAS.settings.testDeviceIDs
        // Debug settings are added only for forced testing or configured test devices; for
        // example, forceTesting false with one test ID still sends that hashed ID, with force
        // testing off.
        if (forceTesting || settings.isNotEmpty()) {
            val build = ConsentDebugSettings.Builder(activity)
                .setDebugGeography(debugGeography)
                .setForceTesting(forceTesting)
            for (id in settings) {
                build.addTestDeviceHashedId(id)
            }
            params.setConsentDebugSettings(build.build())
        }
        requesting = true
        consentInfo.requestConsentInfoUpdate(activity, params.build(), this, this)
    }

    override fun show() {
        val status = consentInfo.consentStatus
        // Checks run in order: not required gives 4, no form available gives 5, and already
        // obtained gives 3 unless the call is interactive, which shows the form again.
        if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            finish(4)
            return
        }
        if (!consentInfo.isConsentFormAvailable) {
            finish(5)
            return
        }
        if (!interactive && status == ConsentInformation.ConsentStatus.OBTAINED) {
            finish(3)
            return
        }
        val consentForm = loadedForm
        if (consentForm != null) {
            val activity = findActivity()
            if (activity != null) {
                loadedForm = null
                SdkSettings.consentManager.debug("Show Google UMP form", Log.DEBUG)
                consentForm.show(activity, this)
            }
            return
        }
        SdkSettings.consentManager.debug("Load Consent form", Log.VERBOSE)
        // The form loads with the application context, and the result comes back through
        // onConsentFormLoadSuccess or onConsentFormLoadFailure.
        UserMessagingPlatform.loadConsentForm(
            SdkSettings.contextService.application,
            this,
            this
        )
    }

    private fun handleFormError(error: FormError) {
        SdkSettings.consentManager.debug(
            error.message + " | Code " + error.errorCode,
            Log.ERROR
        )
        // UMP error codes: 1 internal, 2 internet, 3 invalid operation, 4 timeout
        finish(
            when (error.errorCode) {
                3 -> {
                    // Only this exact message maps to 12, which finish then retains or posts
                    // depending on retainActivity.
                    if (error.message == "Activity is destroyed.") {
                        12
                    } else if (error.message.startsWith("Publisher misconfiguration: ")) {
                        // The return skips finish, because fallbackToSimple has already handed
                        // over to the simple dialog or posted 10.
                        fallbackToSimple()
                        return
                    } else {
                        10
                    }
                }
                2,
                4 -> {
                    // Network and timeout errors map to 11, which finish retries while the retry
                    // budget lasts.
                    11
                }
                1 -> {
                    // An invalid server response also falls back to the simple dialog; other
                    // internal errors end with 10.
                    if (error.message.startsWith("Invalid response from server")) {
                        fallbackToSimple()
                        return
                    }
                    10
                }
                else -> 10
            }
        )
    }
}
