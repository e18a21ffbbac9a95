/*
 * Wraps one mediation unit as a bidding participant. requestBid resets the shared
 * BidRequestBuilder and starts an adapter load. onAdLoadSuccess then records the bid price, using
 * a configured price when the network reports none, and sets a five-minute expiry. The auction
 * settles the bid through either noticeLoss or loadAdContent. Both usually end in clearBid, which
 * wipes the bid response, floor and expiry before the base class clears its own state; a
 * MediationSingleAd is kept for reuse instead. isAdCached also checks expiry, firing the expiry
 * callback and a loss notice once the deadline has passed.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.content.AdFetchError
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.internal.mediation.MediationSdkFactory
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

/**
 * The base class gets a BidRequestBuilder already filled from the content request's format, id,
 * unit id, unit and adapter, so it is set up before any bid is requested.
 */
internal open class BidAdUnit(
    data: MediationUnitInfo,
    request: ContentAdRequest
) : BidAdBase(data, BidRequestBuilder(request.format, request.casId).apply {
    unitId = request.unitId
    this.unit = request.unit
    adapter = request.adapter
    onRequestReady(request)
}) {

    final override fun isAdCached(): Boolean {
        if (super.isAdCached()) {
            val expire = expireTime
            // An expiry of 0 means no deadline is set, so a cached ad counts as valid; otherwise
            // it stays valid only while the deadline is still in the future.
            if (expire == 0L || expire > System.currentTimeMillis()) return true
            val ad = this.ad
            if (ad != null) {
                ad.listener?.onAdExpired(ad)
                if (ad is MediationAdBid) {
                    // A throwing loss handler in the network is logged and ignored, so the bid is
                    // still cleared below.
                    try {
                        ad.noticeLoss(102, 0.0, 33)
                    } catch (t: Throwable) {
                        debug("Notice loss on expire " + Log.getStackTraceString(t), Log.ERROR)
                    }
                }
                clearBid()
            }
        }
        return false
    }

    // Precision lives on the current ad: with no ad the getter reports 0 and the setter does
    // nothing.
    final override fun getRevenuePrecision() = ad?.revenuePrecision ?: 0

    final override fun setRevenuePrecision(precision: Int) {
        ad?.revenuePrecision = precision
    }

    // The builder's bid fields are reset before the base class clears its state; expireTime 0
    // makes isAdCached treat any remaining ad as having no deadline.
    final override fun clearBid() {
        request.bidResponse = null
        request.floor = 0.0
        expireTime = 0
        super.clearBid()
    }

    final override fun noticeLoss(reason: Int, biddingPrice: Double, awardedSourceId: Int) {
        // Only MediationAdBid ads receive loss notices; other ads, and any bid still loading, are
        // left untouched.
        val ad = this.ad as? MediationAdBid ?: return
        if (isLoadingState()) {
            debug("Operation Notice Loss not applied", Log.DEBUG)
            return
        }
        // For reasons 100 and above, an unexpired bid with a deadline is kept and no notice is
        // sent unless the source id is 8 or 1; e.g. reason 103 with time left on source 5 returns
        // here, while source 8 notifies and clears.
        if (reason >= 100 && expireTime != 0L) {
            val sourceType = data.source.id
            if (sourceType != 8 && sourceType != 1
                && expireTime >= System.currentTimeMillis()
            ) return
        }
        if (isDebugLogEnabled(Log.DEBUG)) {
            debug(
                ad.sourceName + ": " + "Loss notice reason " +
                        reason + ", won " + MediationSdkFactory.getNetwork(awardedSourceId)
                    .name + ":" + "$" + SdkSettings.priceFormat.format(
                    biddingPrice
                ), Log.DEBUG
            )
        }
        // A failing notice is only logged, so clearBid still runs after any loss that gets this
        // far.
        try {
            ad.noticeLoss(reason, biddingPrice, awardedSourceId)
        } catch (t: Throwable) {
            debug("Loss notice " + Log.getStackTraceString(t), Log.ERROR)
        }
        clearBid()
    }

    final override fun loadAdContent(
        adRequest: MediationAdContentRequest,
        biddingPrice: Double,
        awardedSourceId: Int
    ) {
        val ad = this.ad
        // The content request is failed at once while a bid is loading or when no bid ad is held.
        if (isLoadingState() || ad == null) {
            adRequest.onFailure(AdError(0, "Operation Load ad Content not applied"))
            return
        }
        status = 10
        // The clearing price is the higher of our own price and the awarded bid, and priceSourceId
        // records who set it: price 0.0 with biddingPrice 1.5 from source 7 gives price 1.5 and
        // priceSourceId 7.
        if (price < biddingPrice) {
            price = biddingPrice
            priceSourceId = awardedSourceId
        }
        // Below 0.0001 the price counts as unknown; with a floor of 2.0 it becomes 1.6.
        if (price < 0.0001) {
            // No clearing price known: use 80% of the bid floor
            price = request.floor * 0.8
        }
        if (isDebugLogEnabled(Log.DEBUG)) {
            debug(
                ad.sourceName + ": " + "Won notice " + "$" + SdkSettings.priceFormat.format(request.floor) +
                        ", clearing price " + "$" + SdkSettings.priceFormat.format(price) +
                        " from " + MediationSdkFactory.getNetwork(priceSourceId).name, Log.DEBUG
            )
        }

        // The unit gives up its ad before handing it over. Only a MediationSingleAd is put back,
        // with status 11, and is therefore not cleared at the end.
        expireTime = 0
        this.ad = null

        val isReusedAd = ad is MediationSingleAd
        if (isReusedAd) {
            status = 11
            this.ad = ad
        }

        // The cast smart-casts adRequest for the rest of the method and throws ClassCastException
        // for any other request type.
        adRequest as ContentAdRequest
        adRequest.unit = data
        if (ad is MediationAdBid) {
            // The source's load_timeout is multiplied by 1000, so the default of 50 posts the
            // request with 50000; cancelJob is called on the request before posting.
            val loadTime = data.source.settings()
                .getIntParameter("load_timeout", 50) * 1000
            adRequest.cancelJob()
            CASHandler.post(loadTime, adRequest)
            try {
                if (ad is MediationAdLoader) {
                    // Loaders get the load-begin callback before their content load starts.
                    adRequest.getLoadCallback()?.onAdLoadBegin(adRequest, ad)
                }
                ad.loadAdContent(adRequest, price, priceSourceId)
            } catch (t: Throwable) {
                clearBid()
                val error = AdFetchError("Load ad content exception", t)
                onAdLoadFailure(request, error)
                adRequest.onFailure(error)
                return
            }
        } else adRequest.finishLoad(ad, null)
        if (!isReusedAd) {
            clearBid()
        }
    }

    // Each call stamps the auction id and floor and drops the previous bid response. The adapter
    // is reset and reloaded only when status is not already 10, so a repeat call during an active
    // request only updates those fields.
    override fun requestBid(mainRequest: ContentAdRequest, auctionId: String, altFloor: Double) {
        request as BidRequestBuilder
        request.auctionId = auctionId
        request.floor = altFloor
        request.bidResponse = null

        if (status != 10) {
            request.adapter = null
            ad = null
            status = 10
            request.onRequestReady(mainRequest)
            // Registering this unit as the load callback routes the builder's results to this
            // unit's handlers, such as onAdLoadSuccess.
            request.setLoadCallback(this)
            request.initAdapter()
        }
    }

    // A reported price of 0 or less is replaced by a configured price when one exists; otherwise
    // the bid fails with 9 and no expiry is set.
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        this.request.floor = ad.costPerMille
        if (ad.costPerMille <= .0) {
            val mainAdapter = MainAdFactory.findAdapter(request.casId)
            val pool = mainAdapter?.services
            if (pool != null) {
                val srcId = ad.sourceId
                val format = request.format
                // Look up the predefined price of the first bidding unit of this source
                var predefinedPrice: Float? = null
                // Units are scanned in order, stopping at the first unit of the same source whose
                // identifier ends in "Bid" and that has a price at its own index; e.g. if units 2
                // and 5 match but only index 5 has a price, index 5 is used.
                val count = pool.config.units.size
                for (i in 0 until count) {
                    val unit = pool.config.units[i]
                    if (unit.source.id == srcId && unit.identifier.endsWith("Bid")) {
                        predefinedPrice = pool.config.formatPrices[format.value]?.getOrNull(i)
                        if (predefinedPrice != null) break
                    }
                }
                if (predefinedPrice != null) {
                    val msg = "Loaded encrypted price so used predefined value " + predefinedPrice
                    if (isDebugLogEnabled(Log.WARN)) debug(ad.sourceName + ": " + msg, Log.WARN)
                    ad.costPerMille = predefinedPrice.toDouble()
                    // The substituted price also sets revenue precision 3 and the cas_bid_unknown
                    // extra, and becomes the floor.
                    ad.revenuePrecision = 3
                    this.request.floor = ad.costPerMille
                    ad.extras?.setParameter("cas_bid_unknown", 1)
                }
            }
            if (this.request.floor <= .0) {
                failBid(9)
                return
            }
        }
        // Ads without a bid response still get a non-null placeholder, so the response field is
        // set for every successful bid.
        this.request.bidResponse = (ad as? MediationAdBid)?.bidResponse ?: "Not Used"
        // 300000 ms is five minutes, the deadline isAdCached checks.
        expireTime = System.currentTimeMillis() + 300000
        super.onAdLoadSuccess(request, ad)
    }
}
