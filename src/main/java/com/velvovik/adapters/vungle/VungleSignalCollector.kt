/*
 * Gets an SDK bidding token for a mediation signal request and passes the token or the error back
 * through the request. requestBidToken first checks the placement config for the unit. An
 * incompatible format or a non-bidding placement fails with code 10 before any token is requested.
 */
package com.velvovik.adapters.vungle

import com.velvovik.mediation.core.MediationAdSignalRequest
import com.cleversolutions.ads.AdError
import com.vungle.ads.BidTokenCallback
import com.vungle.ads.VungleAds
import com.vungle.ads.internal.ConfigManager

internal class VungleSignalCollector(
    private val request: MediationAdSignalRequest
) : BidTokenCallback {

    override fun onBidTokenCollected(bidToken: String) {
        request.onSuccess(bidToken)
    }

    override fun onBidTokenError(errorMessage: String) {
        request.onFailure(AdError(0, errorMessage))
    }

    fun requestBidToken() {
        // When no placement is found, every format check below accepts it.
        val placement = ConfigManager.getPlacement(request.unitId)

        // Format values: 0/6 banner and inline, 1 interstitial, 2 rewarded, 3 app open, 4 native, 5 MREC
        val isCompatible = when (request.format.value) {
            // Example: format 1 with a known placement that is not interstitial gives false and
            // fails below.
            1 -> placement?.isInterstitial() ?: true
            2 -> placement?.isRewardedVideo() ?: true
            0, 6 -> placement?.let {
                it.isBanner() || it.isInline()
            } ?: true
            3 -> placement?.isAppOpen() ?: true
            4 -> placement?.isNative() ?: true
            5 -> placement?.isMREC() ?: true
            else -> true
        }
        if (!isCompatible) {
            request.onFailure(AdError(10, "Placement format is invalid"))
            return
        }

        // Only units whose label ends in "Bid" need a placement with header bidding. A null
        // placement passes this check.
        if (request.unitLabel.endsWith("Bid") && placement?.headerBidding == false) {
            request.onFailure(AdError(10, "Placement is not bidding"))
            return
        }

        // This object receives the token callbacks above.
        VungleAds.getBiddingToken(request.context, this)
    }
}
