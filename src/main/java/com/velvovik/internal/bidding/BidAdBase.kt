/*
 * Common state for a bid-driven ad unit: the clearing price, the network that set it, an expiry
 * time and extras, with the listener held only weakly. Bid markup and unit id live on the shared
 * ContentAdRequest, and creative id lives on the loaded ad. Subclasses start an auction through
 * requestBid.
 */
package com.velvovik.internal.bidding

import android.util.Log

import com.velvovik.internal.WeakRefHolder
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.mediation.AdUnitData
import com.velvovik.internal.mediation.MediationAdUnitWrapper
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.mediation.debug
import com.cleversolutions.ads.AdError

import java.lang.ref.WeakReference

internal abstract class BidAdBase(
    data: AdUnitData,
    request: ContentAdRequest
) : MediationAdUnitWrapper(data, request), MediationAdBid {

    /**
     * Held weakly so a presenter's listener is never kept alive here; its presence also marks the
     * ad as shown.
     */
    @JvmField
    val listenerHolder = WeakRefHolder<MediationAdListener>(null)

    @JvmField
    var price: Double = 0.0

    /**
     * The network that set the clearing [price]; 33 while it is not known.
     */
    @JvmField
    var priceSourceId: Int = 33

    /**
     * Epoch milliseconds after which the bid is stale; 0 when unset.
     */
    @JvmField
    var expireTime: Long = 0

    @JvmField
    var extras: MediationParameters? = null

    /**
     * Read from the request, so clearing the request's markup makes this null too.
     */
    final override fun getBidResponse(): String? = request.bidResponse

    override fun getCreativeId(): String? = ad?.creativeId

    override fun setCreativeId(creativeId: String?) {
        ad?.creativeId = creativeId
    }

    final override fun getExtras(): MediationParameters? = extras

    final override fun setExtras(extras: MediationParameters?) {
        this.extras = extras
    }

    override fun isExpired(): Boolean = !isAdCached()

    final override fun getListener(): MediationAdListener? =
        listenerHolder.ref?.get()

    /**
     * A null listener clears the holder, so getListener and isAdShown then report no listener.
     */
    final override fun setListener(listener: MediationAdListener?) {
        listenerHolder.ref = if (listener == null) null else WeakReference(listener)
    }

    final override fun getUnitId(): String = request.unitId

    final override fun setUnitId(value: String) {
        request.unitId = value
    }

    /** A bid handed to a presenter has a listener until the presenter lets it go. */
    fun isAdShown(): Boolean = listenerHolder.ref?.get() != null

    /**
     * Presents this unit itself, and only while isAdCached holds.
     */
    final override fun prepareAdToPresent(): MediationAd? {
        return if (isAdCached()) this else null
    }

    /**
     * Known codes map to fixed messages, e.g. 9 gives Missing bid price; any other code gets a
     * generic message with the number. The same code is sent as the loss reason before the load
     * failure is reported.
     */
    fun failBid(code: Int) {
        val message = when (code) {
            7 -> "Missing ad markup"
            9 -> "Missing bid price"
            3 -> "Invalid Bid response"
            10 -> "Missing minimum data, or invalid currency"
            else -> "Invalid bid with reason $code"
        }
        debug("Failed: $message", Log.DEBUG)
        status = 2

        noticeLoss(code, 0.0, 33)
        onAdLoadFailure(request, AdError(0, message))
    }

    final override fun getFloorPenaltyTimeSec(): Int {
        return data.source.settings().getIntParameter("bid_penalty_sec", 0)
    }

    /**
     * Drops the cached bid like destroyAd; subclasses add their own clean-up.
     */
    override fun clearBid() {
        destroyAd()
    }

    abstract fun requestBid(mainRequest: ContentAdRequest, auctionId: String, floor: Double)
}
