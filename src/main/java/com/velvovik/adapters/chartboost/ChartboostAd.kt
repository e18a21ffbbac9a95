/*
 * Wraps one Chartboost banner, rewarded or interstitial ad for the mediation layer, acting as its
 * own SDK callback for all three formats. Caching begins as soon as the instance is built, using
 * the bid response when the request carries one. The first cache result goes through
 * handleCacheResult, which clears the request. It then either hands this object to the banner or
 * screen success path or maps the cache error code to an AdError. Later show, click, impression,
 * reward and dismiss events are forwarded to the base listener, and destroy releases the ad on the
 * main thread.
 */
package com.velvovik.adapters.chartboost

import android.view.View
import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Ad
import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.ads.Interstitial
import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.callbacks.InterstitialCallback
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ExpirationEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.RewardEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

class ChartboostAd(request: MediationAdUnitRequest, mediation: Mediation) : MediationAdBase(),
    MediationBannerAd, MediationScreenAd, MediationAdLoader, BannerCallback, InterstitialCallback, RewardedCallback {

    private var request: MediationAdUnitRequest? = request

    private fun handleCacheResult(adId: String?, e: CacheError?) {
        // Only the first cache result is handled; the request is nulled right after, so repeat
        // callbacks return here.
        val request = request ?: return
        this.request = null
        if (e == null) {
            creativeId = adId
            if (request.format.isAdView) request.forBannerAd().onSuccess(this)
            else request.forScreenAd().onSuccess(this)
            return
        }
        val message = when (e.code) {
            CacheError.Code.INTERNET_UNAVAILABLE,
            CacheError.Code.NETWORK_FAILURE -> return request.onFailure(AdError.NO_CONNECTION)
            CacheError.Code.NO_AD_FOUND -> return request.onFailure(AdError.NO_FILL)
            CacheError.Code.SESSION_NOT_STARTED -> return request.onFailure(AdError.NOT_INITIALIZED)
            CacheError.Code.BANNER_DISABLED -> return request.onFailure(AdError(10, "Disabled format"))
            // An internal error reports the exception message with code 0 when there is one,
            // otherwise a fixed code 2 error.
            CacheError.Code.INTERNAL -> return request.onFailure(e.exception?.message?.let { AdError(0, it) }
                ?: AdError(2, "Current country not supported"))
            else -> e.code.name + " " + e.exception
        }
        request.onFailure(AdError(0, message))
    }

    private val ad: Ad = (if (request.format.isAdView) {
        // adSizeId 2 selects MEDIUM, 1 selects LEADERBOARD, and any other value selects STANDARD.
        val size = when (request.forBannerAd().adSizeId) {
            2 -> Banner.BannerSize.MEDIUM
            1 -> Banner.BannerSize.LEADERBOARD
            else -> Banner.BannerSize.STANDARD
        }
        Banner(request.context, request.unitId, size, this, mediation)
    } else if (request.format == AdFormat.REWARDED) {
        Rewarded(request.unitId, this, mediation)
    } else {
        Interstitial(request.unitId, this, mediation)
    }).also {
        if (request.bidResponse != null) {
            it.cache(request.bidResponse)
        } else {
            it.cache()
        }
    }

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        viewCreated = true
        // Marking the view as created makes destroyAd clear the cache later; the show call is
        // posted to the main handler with a 500 delay rather than run inline.
        CASHandler.main(500) { showAd(this) }
        return ad as View
    }

    private var viewCreated = false

    override fun destroy() {
        super.destroy()
        // destroyAd runs on the main thread after the base cleanup has finished.
        CASHandler.main { destroyAd(this) }
    }

    override fun onAdClicked(event: ClickEvent, e: ClickError?) {
        val listener = listener ?: return
        if (e == null) {
            listener.onAdClicked(this)
        } else {
            debug(listener, "Ad Click failed: ${e.code.name}", 5)
        }
    }

    override fun onAdDismiss(event: DismissEvent) {
        listener?.onAdDismissed(this)
    }

    override fun onAdExpired(event: ExpirationEvent) {
        listener?.onAdExpired(this)
    }

    override fun onAdLoaded(event: CacheEvent, e: CacheError?) {
        handleCacheResult(event.adID, e)
    }

    override fun onAdRequestedToShow(event: ShowEvent) {}

    override fun onAdShown(event: ShowEvent, e: ShowError?) {
        if (e == null) {
            // Banner shows are not reported as onAdShowed; impressions still reach the listener
            // through onImpressionRecorded.
            if (ad !is Banner) {
                listener?.onAdShowed(this)
            }
        } else {
            val error = when (e.code) {
                ShowError.Code.INTERNET_UNAVAILABLE -> AdError.NO_CONNECTION
                ShowError.Code.NO_CACHED_AD -> AdError.NOT_READY
                ShowError.Code.SESSION_NOT_STARTED -> AdError.NOT_INITIALIZED
                ShowError.Code.AD_ALREADY_VISIBLE -> AdError(12)
                else -> AdError(0, e.code.name + " " + e.exception)
            }
            listener?.onAdFailedToShow(this, error)
        }
    }

    override fun onImpressionRecorded(event: ImpressionEvent) {
        // The impression's ad id replaces the creative id taken from the cache event.
        creativeId = event.adID
        listener?.onAdImpression(this)
    }

    override fun onRewardEarned(event: RewardEvent) {
        listener?.onUserEarnedReward(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        ad.show()
    }

    companion object {
        private fun showAd(chartboostAd: ChartboostAd) {
            chartboostAd.ad.show()
        }

        private fun destroyAd(chartboostAd: ChartboostAd) {
            val ad = chartboostAd.ad
            (ad as? Banner)?.detach()
            if (chartboostAd.viewCreated) {
                ad.clearCache()
            }
        }
    }

}
