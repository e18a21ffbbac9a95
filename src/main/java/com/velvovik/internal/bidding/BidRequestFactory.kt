/*
 * Chooses and builds the bid request object for a mediation adapter and unit. selectBidRequest
 * tries three paths in order. First is a server-signal bid for a few adapter ids whose unit has an
 * "sbid" parameter. Next is a client-side BidAdUnit for RTB adapters whose client bidding is still
 * enabled. Last is a regular RTB request when an "rtb" parameter is present. The first and last
 * paths go through createBidRequest, which turns client RTB off on the adapter before building
 * anything, so a call there changes what the middle path sees afterwards.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.bidding.source.BigoBidRequest
import com.velvovik.internal.bidding.source.KidozBidding
import com.velvovik.internal.bidding.source.MaticooBidding
import com.velvovik.internal.bidding.source.ServerBidRequest
import com.velvovik.internal.bidding.source.YandexBidRequest
import com.velvovik.internal.bidding.source.VungleBidRequest
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.main.AdPriorityConfig
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.mediation.debug

internal object BidRequestFactory {

    /**
     * Returns null, after an error log, when the source id has no request type. The adapter's app
     * id is resolved from the priority config first, so request classes that read config.appId get
     * the resolved value.
     */
    fun createBidRequest(
        base: MediationAdapterBase,
        priorityConfig: AdPriorityConfig,
        unitInfo: MediationUnitInfo,
        request: ContentAdRequest
    ): BidSignalAd? {
        val config = base.config
        // This flag is set before the source id is checked, so client RTB stays off even when no
        // request object is built.
        if (base is MediationRtbAdapter) {
            base.isClientRtbDisabled = true
        }
        config.resolveAppId(priorityConfig, unitInfo)
        // This switches on unitInfo.source.id, while selectBidRequest filters on
        // adapter.config.adapterId.
        return when (unitInfo.source.id) {
            1 ->
                VungleBidRequest(unitInfo, request, config)
            2, 26 ->
                KidozBidding(unitInfo, request, config)
            3 ->
                ServerBidRequest(unitInfo, request, config)
            8 ->
                ServerBidRequest(unitInfo, request, config)
            10 ->
                ServerBidRequest(unitInfo, request, config)
            15 ->
                YandexBidRequest(unitInfo, request, config)
            19 ->
                BigoBidRequest(unitInfo, request, config)
            20 ->
                ServerBidRequest(unitInfo, request, config)
            24 ->
                ServerBidRequest(unitInfo, request, config)
            25 ->
                ServerBidRequest(unitInfo, request, config)
            27 ->
                MaticooBidding(unitInfo, request, config)
            28 ->
                ServerBidRequest(unitInfo, request, config)
            else -> {
                debug(config, "Not implemented Rtb Unit", Log.ERROR)
                null
            }
        }
    }

    fun selectBidRequest(
        request: ContentAdRequest,
        data: MediationUnitInfo,
        adapter: MediationAdapterBase,
        remoteData: AdPriorityConfig
    ): BidAdBase? {
        val sourceType = adapter.config.adapterId
        val signalUnit = when (sourceType) {
            // Only these adapter ids may use the sbid path. If createBidRequest returns null here,
            // the adapter's client RTB has already been disabled, so the client path below is
            // skipped as well.
            10, 19, 24, 28 -> {
                if (request.findUnitIdParameter(adapter.config, "sbid"))
                    createBidRequest(adapter, remoteData, data, request)
                else null
            }
            else -> null
        }
        if (signalUnit != null) return signalUnit

        val rtbAdapter = adapter as? MediationRtbAdapter
        val clientBidUnit = if (rtbAdapter != null && !rtbAdapter.isClientRtbDisabled) {
            val config = adapter.config
            // Adapter id 10 defaults to flow 0 and needs client_bid_flow set to 1 to bid on the
            // client; every other adapter defaults to 1.
            val bidFlow = config.getIntParameter(
                "client_bid_flow", if (config.adapterId == 10) 0 else 1
            )
            if (bidFlow == 1) {
                // Adapter id 23 looks up its unit id under "unit", all others under "rtb".
                val unitIdKey = if (config.adapterId == 23) "unit" else "rtb"
                if (request.findUnitIdParameter(config, unitIdKey)) {
                    BidAdUnit(data, request)
                } else null
            } else null
        } else null
        if (clientBidUnit != null) return clientBidUnit

        // Fallback RTB path, reached only when neither branch above produced a request.
        return when (adapter.config.adapterId) {
            1, 2, 3, 8, 10, 15, 20, 25, 26, 27, 28 -> {
                if (request.findUnitIdParameter(adapter.config, "rtb"))
                    createBidRequest(adapter, remoteData, data, request)
                else null
            }
            else -> null
        }
    }
}
