/*
 * Wraps a LevelPlay interstitial as a mediation screen ad. The constructor registers the adapter,
 * creates the ad with a bid floor only when one is given, sets itself as listener and starts the
 * load. The request is kept only until the first load outcome, so later load callbacks are
 * ignored. The auction id from load and info-change callbacks filters impression data. The
 * impression listener is added in showScreen and removed in destroy.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.adapters.ironsource.core.AdapterHelper
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

internal class IronSourceScreenAd(
    request: MediationScreenAdRequest
) : MediationAdBase(), MediationScreenAd, MediationAdLoader,
    LevelPlayInterstitialAdListener, LevelPlayImpressionDataListener {

    /**
     * This is non-null only until the first onAdLoaded or onAdLoadFailed, which report to it once
     * and then clear it.
     */
    private var pendingRequest: MediationScreenAdRequest? = request
    /**
     * This is set from AdapterHelper.attachAd on load. When it is present, the utils copy
     * information from it instead of from LevelPlay info.
     */
    private var loadedAd: MediationAd? = null
    /**
     * This stays empty until a load or info-change callback arrives. Impression data from any
     * other auction is dropped.
     */
    private var auctionId: String = ""
    private val interstitialAd: LevelPlayInterstitialAd

    init {
        AdapterHelper.createAdapter(request)
        // Only a positive floor builds a config. A floor of 0 or below uses the plain constructor.
        interstitialAd = if (request.floor > 0) {
            LevelPlayInterstitialAd(
                request.unitId,
                LevelPlayInterstitialAd.Config.Builder()
                    .setBidFloor(request.floor)
                    .build()
            )
        } else {
            LevelPlayInterstitialAd(request.unitId)
        }
        // The listener is set before loadAd, so load callbacks find this object already
        // registered.
        interstitialAd.setListener(this)
        interstitialAd.loadAd()
    }

    override fun destroy() {
        // Clearing loadedAd and the impression listener stops late impression callbacks from
        // updating this ad.
        super.destroy()
        loadedAd = null
        LevelPlay.removeImpressionDataListener(this)
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        listener?.onAdDismissed(this)
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        listener?.onAdFailedToShow(this, IronSourceUtils.toAdError(error))
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        listener?.onAdShowed(this)
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
        // Updating the auction id here lets impressions from the new auction pass the filter in
        // applyImpressionData.
        auctionId = adInfo.auctionId
        IronSourceUtils.applyAdInfo(this, adInfo, loadedAd)
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // A failure after the first outcome is ignored. The adapter keyed by unitId is released
        // before the failure is reported.
        val request = pendingRequest ?: return
        pendingRequest = null
        AdapterHelper.releaseAdapter(request.unitId)
        request.onFailure(IronSourceUtils.toAdError(error))
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        // The auction id is stored before the pending check, so it is updated even for a repeated
        // load callback.
        auctionId = adInfo.auctionId
        val request = pendingRequest ?: return
        pendingRequest = null
        loadedAd = AdapterHelper.attachAd(this, request, adInfo)
        request.onSuccess(this)
    }

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        IronSourceUtils.applyImpressionData(this, impressionData, auctionId, loadedAd)
    }

    override fun showScreen(listener: MediationAdListener) {
        // Without a UI context the method returns without showing and without reporting anything
        // here.
        val activity = listener.requireUIContext(this) ?: return
        // Impression data is listened for only once showing starts. onAdShowed is reported when
        // the SDK displays the ad.
        LevelPlay.addImpressionDataListener(this)
        interstitialAd.showAd(activity)
    }
}
