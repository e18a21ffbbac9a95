/*
 * Shared loader for Yso interstitial and rewarded screen ads. onLoad resolves the pending request
 * once. showScreen then calls interstitialShow with this object as callback, and Yso's display,
 * click and close callbacks are forwarded to the listener. The load and lifecycle callbacks are
 * final, so subclasses change only showScreen.
 */
package com.velvovik.adapters.ysonetwork

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.MediationSingleAdBase
import com.cleversolutions.ads.AdError
import com.ysocorp.ysonetwork.YNManager
import com.ysocorp.ysonetwork.YsoNetwork
import com.ysocorp.ysonetwork.enums.YNEnumActionError

/**
 * Base class for Yso Interstitial / Rewarded screen ads.
 * Handles the load -> show -> lifecycle callbacks flow shared by both formats.
 */
@Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
open class YsoInterstitialLoader(request: MediationScreenAdRequest) : MediationSingleAdBase(),
    MediationScreenAd, YNManager.ActionLoad, YNManager.ActionDisplay {

    /**
     * Cleared by the first onLoad, so repeated load callbacks are ignored.
     */
    private var pendingRequest: MediationScreenAdRequest? = request

    init {
        sourceId = 25
        unitId = request.unitId
        setCostPerMille(request.floor)
        setRevenuePrecision(1)
    }

    final override fun onLoad(error: YNEnumActionError) {
        val request = pendingRequest ?: return
        pendingRequest = null
        if (error === YNEnumActionError.None) {
            request.onSuccess(this)
        } else {
            request.onFailure(casErrorFromYso(error))
        }
    }

    final override fun onDisplay(view: View) {
        listener?.onAdImpression(this)
    }

    override fun onClick() {
        listener?.onAdClicked(this)
    }

    final override fun onClose(displayed: Boolean, rewarded: Boolean) {
        // Close events are dropped when no listener is attached.
        val listener = listener ?: return
        if (displayed) {
            // The reward is reported before the dismissal, and an undisplayed close counts as a
            // failed show.
            if (rewarded) {
                listener.onUserEarnedReward(this)
            }

            listener.onAdDismissed(this)
        } else {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }

    override fun showScreen(listener: MediationAdListener) {
        // Nothing is shown when no UI context is returned.
        val activity = listener.requireUIContext(this) ?: return
        YsoNetwork.interstitialShow(unitId, this, activity)
    }
}
