/*
 * Keeps a registry of AdLoadBridge objects, one per ad unit id, linking mediation ad unit requests
 * to IronSource LevelPlay adapter load calls. createAdapter registers a bridge for requests
 * labelled "Core". loadAd later looks that bridge up on CASHandler using the id in AdData, and
 * fails with no fill if none is found. attachAd removes the bridge once LevelPlay reports a loaded
 * ad and either returns its core ad or reports a loss. releaseAdapter removes a bridge with a loss
 * report, so each bridge is consumed once.
 */
package com.velvovik.adapters.ironsource.core

import android.util.Log
import com.velvovik.adapters.ironsource.setupNetworkExtras
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.unity3d.mediation.LevelPlayAdInfo
import java.util.concurrent.ConcurrentHashMap

internal object AdapterHelper {

    /**
     * Keyed by request.unitId, which must equal the "adUnitId" entry of AdData for dispatchLoad to
     * find the bridge.
     */
    private var adapters = ConcurrentHashMap<String, AdLoadBridge>()

    fun isCasNetwork(value: String?): Boolean {
        // Case is ignored, so "CAS.AI" matches. A null network also counts as CAS and sends
        // attachAd down the core-ad path.
        return when (value?.lowercase()) {
            "cas.ai", null -> true
            else -> false
        }
    }

    fun getAdUnitId(data: AdData): String {
        // A missing map or key gives the text "null", which matches no bridge and so ends in the
        // no-fill failure.
        return data.adUnitData?.get("adUnitId").toString()
    }

    fun extractFloor(data: AdData): String? {
        return data.getString("instanceName")
    }

    fun createAdapter(request: MediationAdUnitRequest) {
        if (request.unitLabel.startsWith("Core")) {
            if (MediationAdFactory.isDevLogsEnabled) {
                Log.d("CAS.AI_C", "(D) Created adapter ${request.unitId}")
            }
            val size: AdSize? = if (request.format.isAdView) request.forBannerAd().adSize else null
            val adapter = AdLoadBridge(request.format, size)
            // Registering the same unit id again replaces the earlier bridge without reporting a
            // loss for it.
            adapters[request.unitId] = adapter
        }
    }

    fun loadAd(
        data: AdData,
        loader: CoreAdLoader,
        listener: AdapterAdListener,
    ) {
        // The lookup runs as a posted task, so the listener is called only after loadAd has
        // returned.
        CASHandler.post {
            dispatchLoad(data, loader, listener)
        }
    }

    private fun dispatchLoad(
        data: AdData,
        loader: CoreAdLoader,
        listener: AdapterAdListener,
    ) {
        val adapter = adapters[getAdUnitId(data)]
        if (adapter == null) {
            if (MediationAdFactory.isDevLogsEnabled) {
                Log.v("CAS.AI_C", "(D) ${data.adUnitData["adUnit"]} load floor ${extractFloor(data)} but adapter not found")
            }
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                0,
                "Invalid state"
            )
        } else {
            adapter.loadAd(data, loader, listener)
        }
    }

    fun attachAd(
        ad: MediationAdBase,
        request: MediationAdUnitRequest,
        info: LevelPlayAdInfo,
    ): MediationAd? {
        // The bridge is removed before branching, so it is unregistered on every path below.
        val adapter = adapters.remove(request.unitId)
        val network: String = info.adNetwork
        if (isCasNetwork(network)) {
            val coreAd = adapter?.getCoreAd()
            if (coreAd != null) {
                ad.information = coreAd
                if (MediationAdFactory.isDevLogsEnabled) {
                    if (request.isDebugLogEnabled(Log.VERBOSE)) {
                        request.debug("${ad.sourceName}: (D) Applied Core Ad", Log.VERBOSE)
                    }
                    val floor = info.instanceName.toDoubleOrNull()
                    // With instance name "1.5" and a cost of 1.2, an error is logged. A
                    // non-numeric name skips the check.
                    if (floor != null && ad.costPerMille < floor) {
                        request.debug(
                            "(D) Invalid Mediation logic. Ad loaded price ${ad.costPerMille} bellow the floor $floor",
                            Log.ERROR
                        )
                    }
                }
                return coreAd
            } else {
                request.debug("Invalid state. Loaded Core ad without Core adapter", Log.ERROR)
            }
        }
        ad.setupNetworkExtras(info, network)
        val sourceId = ad.sourceId
        if (ad.extras == null) {
            // Only source id 14 keeps the unit label; every other source gets "Lost".
            val label = if (sourceId == 14) request.unitLabel else "Lost"
            ad.extras = MediationAdFactory.buildExtras(sourceId, label, "is")
        }
        // Reached when the winner is not CAS or has no core ad; the bridge gets the winner's price
        // and source id as a loss.
        adapter?.reportLoss(ad.costPerMille, sourceId)
        return adapter?.getCoreAd()
    }

    fun releaseAdapter(adUnitId: String) {
        // A bridge released without a result reports a zero price with source id 33.
        adapters.remove(adUnitId)?.reportLoss(0.0, 33)
    }
}
