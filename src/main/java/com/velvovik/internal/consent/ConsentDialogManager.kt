/*
 * Runs the SDK's own consent dialog: prepare and show both lead to showConsentDialog. That method
 * first decides from the consent, test and debug settings whether to skip, and reports any skip
 * code through finish. When the dialog is shown, this object is its click listener, and a tap on
 * accept or decline reports 1 or 2. The single dialog field is shared by every path, and
 * dismissDialog clears it before each new dialog and before each result. Failures while showing or
 * building the dialog are logged and reported as 10.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.velvovik.sdk.android.R

/**
 * Shows the built-in consent dialog and reports the user's choice, or the reason it was skipped,
 * through finish.
 */
class ConsentDialogManager : ConsentControllerBase(), View.OnClickListener {

    var dialog: Dialog? = null

    // The dialog needs no preparation: the first run goes straight to show().
    override fun prepare() = show()

    /**
     * prepared is set before the attempt, so it stays true even when showing fails and 10 is
     * reported.
     */
    override fun show() {
        prepared = true
        try {
            showConsentDialog()
        } catch (e: Throwable) {
            debug(SdkSettings.logTag, "Show failed " + Log.getStackTraceString(e), Log.WARN)
            finish(10)
        }
    }

    fun showConsentDialog() {
        dismissDialog()

        val settings = SdkSettings.consentSettings
        // Any code other than 0 means the dialog is skipped. The checks run in order, so
        // requestMode 1 wins over forceTesting, and forceTesting wins over a test device.
        val resultCode = when {
            // For example, with requestMode 1 the result is 5 whatever else is set, and no dialog
            // is built.
            settings.requestMode == 1 -> 5
            forceTesting -> 0
            SdkSettings.testSettings.testDeviceId != null -> 3
            // A known regulation that is neither GDPR nor CCPA gives 4. Otherwise the stored
            // resultCode decides, and the dialog appears only when that code is 0.
            forceTesting.not() && settings.regulation != null -> if (settings.isAppliesGDPR() || settings.isAppliesCCPA()) {
                settings.resultCode
            } else {
                4
            }
            else -> {
                debug(SdkSettings.logTag, "Debugging geography $debugGeography", Log.WARN)
                // With no regulation known, debugGeography decides: 1 behaves like an applying
                // regulation, and any other value skips with 4.
                if (debugGeography == 1) {
                    settings.resultCode
                } else {
                    4
                }
            }
        }

        if (resultCode != 0) {
            dismissDialog()
            super.finish(resultCode)
            return // Not show
        }

        try {
            // With no current activity findActivity has already reported through finish(12).
            val activity = findActivity() ?: return

            val dialog = try {
                // The factory dialog is tried first. If it throws, a ConsentDialog is built from
                // the consent layout instead; it is made non-cancelable so back presses and
                // outside taps do not close it, kept from being dragged, and set to state 3.
                ConsentPlatformFactory.createBottomSheetDialog(activity)
            } catch (e: Throwable) {
                val dialog = ConsentDialog(activity)
                dialog.setCancelable(false)
                dialog.dismissWithAnimation = true
                dialog.setContentView(R.layout.cas_consent_layout)
                if (dialog.behavior == null) {
                    dialog.initBehavior()
                }
                dialog.behavior?.isDraggable = false
                if (dialog.behavior == null) {
                    dialog.initBehavior()
                }
                dialog.behavior?.setState(3)
                dialog
            }
            bindDialogViews(dialog, activity)
            dialog.show()
            // Stored only after show succeeds, so a failure earlier leaves the field null.
            this.dialog = dialog
        } catch (e: Throwable) {
            debug(SdkSettings.logTag, "Create GDPR dialog failed " + Log.getStackTraceString(e), Log.WARN)
            dismissDialog()
            super.finish(10)
        }
    }

    /**
     * The field is always cleared, even when dismiss throws. An IllegalArgumentException is
     * dropped without a log, while other errors are logged.
     */
    fun dismissDialog() {
        try {
            dialog?.dismiss()
        } catch (e: IllegalArgumentException) {
            // Ignored
        } catch (e: Throwable) {
            debug(SdkSettings.logTag, "Dismiss dialog failed " + Log.getStackTraceString(e), Log.WARN)
        }
        dialog = null
    }

    /**
     * Closes the dialog before passing the status up, so a result reported from outside this class
     * also removes it.
     */
    override fun finish(newStatus: Int) {
        dismissDialog()
        super.finish(newStatus)
    }

    /**
     * Each view is looked up by id and skipped when the layout lacks it, so a layout without one
     * of them still shows.
     */
    fun bindDialogViews(dialog: Dialog, activity: Activity) {
        dialog.findViewById<TextView>(R.id.cas_consent_body)?.apply {
            val appLabel = activity.packageManager.getApplicationLabel(activity.applicationInfo)
            // A null or empty privacyPolicyUrl falls back to the built-in policy link.
            val desc =
                "$appLabel personalizes your advertising experience by showing you ads that " +
                        "our partners believe are more relevant and useful to you. " +
                        "Refer to our <a href=\"${privacyPolicyUrl?.takeIf {
                            it.isNotEmpty() } ?: "https://adsdk.example/privacy-policy-3/"
                }\">Privacy Policy</a> for details."

            text = Html.fromHtml(desc, 32)
            movementMethod = LinkMovementMethod.getInstance()
        }
        dialog.findViewById<Button>(R.id.cas_consent_accept)?.apply {
            setOnClickListener(this@ConsentDialogManager)
            backgroundTintList = null
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.rgb(66, 133, 244))
                // Converts 20 dp to pixels, rounded to the nearest whole pixel. At density 2.625,
                // 52.5 plus 0.5 gives a radius of 53.
                cornerRadius = (activity.resources.displayMetrics.density * 20 + 0.5f).toInt()
                    .toFloat()
            }
        }
        dialog.findViewById<TextView>(R.id.cas_consent_decline)?.apply {
            setOnClickListener(this@ConsentDialogManager)
            // Under CCPA the decline label is replaced by the do-not-sell text. The accept label
            // stays as the layout sets it.
            if (SdkSettings.consentSettings.regulation == "ccpa") {
                setText(resources.getText(R.string.cas_consent_do_not_sell))
            }
        }
        dialog.findViewById<LinearLayout>(R.id.cas_consent_agrees)?.let {
            it.addView(
                activity.createTextView("You would like a personalized ad experience", R.drawable.cas_megaphone)
            )
            it.addView(
                activity.createTextView("You help to keep our content free for everyone", R.drawable.cas_heart)
            )
            // The third statement speaks of sale or sharing under CCPA, and of store or access
            // otherwise.
            if (SdkSettings.consentSettings.regulation == "ccpa") {
                it.addView(
                    activity.createTextView("You authorize the sale or sharing of device information", R.drawable.cas_file)
                )
            } else {
                it.addView(
                    activity.createTextView("You authorize the store or access to device information", R.drawable.cas_file)
                )
            }
        }
    }

    override fun onClick(v: View?) {
        // A null view or any other id returns before anything changes. Accept reports 1 and
        // decline reports 2, after the dialog is dismissed.
        val result = when (v?.id) {
            R.id.cas_consent_accept -> 1
            R.id.cas_consent_decline -> 2
            else -> return // Ignore click
        }
        v?.isEnabled = false // Prevent multiple actions
        dismissDialog()
        super.finish(result)
    }

    companion object {
        /**
         * Builds one line of the benefits list, with its icon on the start side and a 5 dp gap. At
         * density 3, 5 × 3 + 0.5 = 15.5, which truncates to a 15-pixel gap.
         */
        fun Activity.createTextView(text: String, iconRes: Int): TextView {
            return TextView(this).apply {
                this.text = text
                setTextColor(Color.BLACK)
                compoundDrawablePadding = (5 * resources.displayMetrics.density + 0.5f).toInt()
                setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
            }
        }
    }
}
