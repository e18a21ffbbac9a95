package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAdapterBase

/**
 * The obsolete adapter API: an adapter makes an agent per format. A format without an agent
 * falls through to the loadAd overloads of [MediationAdapterBase].
 */
abstract class MediationAdapter : MediationAdapterBase() {

    /**
     * Throws unless overridden, so an adapter must override the agent of each format it serves.
     */
    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        throw NotImplementedError()
    }

    /**
     * Throws unless the adapter overrides it.
     */
    open fun initInterstitial(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    /**
     * Throws unless the adapter overrides it.
     */
    open fun initRewarded(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    /** The bid unit of the format flags (1 banner, 8 native, ...); null when the unit does not bid. */
    open fun initBidding(format: Int, info: MediationInfo, size: AdSize?): BiddingUnit? = null
}
