/*
 * Keeps a minimum gap between interstitial shows. onAdClosed stamps the close time, and
 * prepareLoader copies the remote minimum interval, but only once the main adapter is initialized.
 * getRequiredInterval turns the chosen interval, in seconds, into the milliseconds still left to
 * wait.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS

internal class InterstitialAdContent(
    context: Context?,
    casId: String
) : ScreenAdPresenter(context, casId, AdFormat.INTERSTITIAL) {

    /**
     * Interval in seconds; any value at or below -1 counts as unset and lets the local value, then
     * CAS.settings, decide.
     */
    var minIntervalRemote = -1
    var minIntervalLocal = -1

    override fun getRequiredInterval(): Int {
        var interval = SdkSettings.getDefaultInterval()

        var delta = minIntervalRemote
        // A remote value of 0 is kept and turns the gap off, because only negative values fall
        // through.
        if (delta <= -1) delta = minIntervalLocal
        if (delta == -1) delta = CAS.settings.interstitialInterval

        // Check Settings Interval
        if (delta > 0) {
            // For example, delta 30 with the last close 10000 ms ago gives left
            // = 30000 - 10000 = 20000 ms.
            val left = delta * 1000L + lastCloseTime.get() - System.currentTimeMillis()
            if (left > 0) {
                // The gap can only raise the default interval, never lower it.
                interval = maxOf(
                    interval,
                    left.toInt()
                )
            }
        }

        return interval
    }

    override fun onAdClosed(ad: MediationAd) {
        // Remember when the last ad was closed to measure the interval.
        lastCloseTime.set(System.currentTimeMillis())
        super.onAdClosed(ad)
    }

    override fun prepareLoader(mainAdapter: MainAdAdapter) {
        super.prepareLoader(mainAdapter)
        if (!mainAdapter.isInitialized()) return
        minIntervalRemote = mainAdapter.services.settings.minInterval
        if (minIntervalRemote > 0) {
            debug("Min interval locked to ${minIntervalRemote} by remote configuration", 3)
        }
    }
}
