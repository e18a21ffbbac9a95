/*
 * Builds the general settings screen: it fills labels with the manager ID and SDK version, mirrors
 * the current ad settings into switches, text fields and a spinner, and writes every user change
 * straight back to the global CAS settings or to the manager. Each control gets its current value
 * before its listener is attached, so filling the screen does not echo values back. The three ad
 * type switches are bound later, through CASHandler.main. They share the fragment's
 * onCheckedChanged with the debug and mute switches, and that method dispatches on the view ID.
 */
package com.velvovik.testsuit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS

internal class GeneralFragment : BaseFragment("General", R.layout.cas_testsuit_fragment_general),
    CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Writes the field's number into the interstitial interval or the banner refresh interval on
     * every edit.
     */
    private class IntervalTextWatcher(
        private val editView: EditText,
        private val isInterstitial: Boolean
    ) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            try {
                // Empty or non-numeric text throws NumberFormatException, which the catch below
                // swallows, so the last valid value stays in effect; for example, clearing the
                // field to type a new number leaves the old interval set.
                val seconds = editView.text.toString().toInt()
                if (isInterstitial) {
                    CAS.settings.interstitialInterval = seconds
                } else {
                    CAS.settings.bannerRefreshInterval = seconds
                }
            } catch (e: Throwable) {
                // Ignore wrong format
            }
        }
    }

    private class LoadingModeSelectListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The spinner position is stored as the loading mode itself, so the order of names in
            // onViewCreated must match the mode numbers.
            CAS.settings.loadingMode = position
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.labelCASID)?.text = TestSuit.manager?.managerID
        view.findViewById<TextView>(R.id.labelCASVersion)?.text = CAS.getSDKVersion()
        view.findViewById<Button>(R.id.buttonConsentFlow)?.setOnClickListener(this)
        view.findViewById<SwitchCompat>(R.id.switchDebugMode)?.let {
            it.isChecked = CAS.settings.debugMode
            it.setOnCheckedChangeListener(this)
        }
        view.findViewById<SwitchCompat>(R.id.switchMute)?.let {
            it.isChecked = CAS.settings.getMutedAdSounds()
            it.setOnCheckedChangeListener(this)
        }
        view.findViewById<EditText>(R.id.editBannerRefresh)?.let {
            it.setText(CAS.settings.bannerRefreshInterval.toString())
            it.addTextChangedListener(IntervalTextWatcher(it, false))
        }
        view.findViewById<EditText>(R.id.editInterInterval)?.let {
            it.setText(CAS.settings.interstitialInterval.toString())
            it.addTextChangedListener(IntervalTextWatcher(it, true))
        }
        // setSelection below reads the mode back as an index into this list, the inverse of
        // LoadingModeSelectListener.
        view.findViewById<Spinner>(R.id.managerMode)?.let {
            it.adapter = ArrayAdapter(requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                arrayOf(
                    "FastestRequests",
                    "FastRequests",
                    "Optimal",
                    "HighPerformance",
                    "HighestPerformance",
                    "Manual"
                ))
            it.setSelection(CAS.settings.getLoadingMode())
            it.onItemSelectedListener = LoadingModeSelectListener()
        }
        // The enabled switches are bound through CASHandler.main with 1000, not at once; until
        // then they show their layout defaults and have no listener.
        CASHandler.main(1000) {
            bindSwitches(view, this)
        }
    }

    /**
     * With no manager, the three ad type switches change nothing.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.switchDebugMode -> CAS.settings.debugMode = isChecked
            R.id.switchMute -> CAS.settings.setMutedAdSounds(isChecked)
            R.id.switchBannerEnabled -> TestSuit.manager?.setEnabled(AdType.Banner, isChecked)
            R.id.switchInterEnabled -> TestSuit.manager?.setEnabled(AdType.Interstitial, isChecked)
            R.id.switchRewardedEnabled -> TestSuit.manager?.setEnabled(AdType.Rewarded, isChecked)
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.buttonConsentFlow) {
            // requireActivity throws if the fragment is no longer attached to an activity.
            ConsentFlow()
                .withUIContext(requireActivity())
                .withDismissListener(::logConsentClosed)
                .show()
        }
    }

    companion object {
        private fun logConsentClosed(status: Int) {
            Log.d("CAS.AI", "Test suit consent flow closed with status $status")
        }

        /**
         * A missing manager shows each switch as off; the listener is attached after isChecked is
         * set, so the initial state is not written back.
         */
        private fun bindSwitches(view: View, listener: GeneralFragment) {
            view.findViewById<SwitchCompat>(R.id.switchBannerEnabled)?.let {
                it.isChecked = TestSuit.manager?.isEnabled(AdType.Banner) ?: false
                it.setOnCheckedChangeListener(listener)
            }
            view.findViewById<SwitchCompat>(R.id.switchInterEnabled)?.let {
                it.isChecked = TestSuit.manager?.isEnabled(AdType.Interstitial) ?: false
                it.setOnCheckedChangeListener(listener)
            }
            view.findViewById<SwitchCompat>(R.id.switchRewardedEnabled)?.let {
                it.isChecked = TestSuit.manager?.isEnabled(AdType.Rewarded) ?: false
                it.setOnCheckedChangeListener(listener)
            }
        }
    }
}
