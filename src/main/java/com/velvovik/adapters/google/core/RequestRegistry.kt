/*
 * Tracks ad requests from the moment they are sent through Google Mobile Ads until CASBridge loads
 * them, then copies the Google response into a MediationAdBase. registerLoader creates an AdBridge
 * with a fresh id, stores it in pendingLoaders and attaches it to the Google request. findLoader
 * recovers it from the mediation extras, and bindResponse removes it once a response is bound.
 * Helpers map adapter class names to network ids and placement ids, serialize a Bundle and copy
 * native options.
 */
package com.velvovik.adapters.google.core

import android.os.Bundle
import android.util.Log
import com.velvovik.adapters.google.wrapper.GoogleAdBridge
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.nativead.NativeAdOptions
import org.json.JSONStringer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal object RequestRegistry {

    val internalError = AdError(0, "Internal", "com.velvovik")

    private var timeoutMillis: Int = 1000

    fun getTimeoutMillis() = timeoutMillis

    fun setTimeoutMillis(value: Int) {
        timeoutMillis = value
    }

    private val requestCounter = AtomicInteger()

    /**
     * Holds each AdBridge from registerLoader until bindResponse handles a response that still has
     * its bridge; findLoader falls back to it when parceled extras lost their loader reference.
     */
    private val pendingLoaders: ConcurrentHashMap<Int, AdBridge> = ConcurrentHashMap()

    /**
     * Strips the package, then an Adapter suffix, then a Mediation suffix:
     * "com.example.FooMediationAdapter" gives "FooMediationAdapter", then "FooMediation", then
     * "Foo".
     */
    fun toNetworkName(className: String): String {
        return className.substringAfterLast('.').removeSuffix("Adapter")
            .removeSuffix("Mediation")
    }

    fun resolveNetworkId(className: String): Int {
        val extracted = toNetworkName(className)
        return if (extracted == "Fyber") 11
        else AdNetwork.getAdapterId(extracted)
    }

    // Maps the adapter that served the response to a network id: 0 without a mediation adapter, 33 for this bridge.
    private fun resolveAdapterId(info: ResponseInfo): Int {
        try {
            val className: String = info.mediationAdapterClassName ?: return 0
            if (className == CASBridge::class.java.name) return 33
            val adapterId = resolveNetworkId(className)
            if (adapterId == 32) {
                Log.e("", "Loaded ad with no match name: $className")
            }
            return adapterId
        } catch (e: Throwable) {
            return 32
        }
    }

    fun registerLoader(
        request: MediationAdUnitRequest,
        googleRequest: AdRequest.Builder
    ): AdBridge {
        // Only ad-view formats carry an AdSize, taken from the banner view of the request; other
        // formats pass null.
        val size: AdSize? = if (request.format.isAdView()) {
            request.forBannerAd().adSize
        } else null
        val id = requestCounter.incrementAndGet()
        val loader = AdBridge(id, request.format, size)
        pendingLoaders[id] = loader
        val extras = Bundle().apply {
            val requestExtras = RequestExtras(id, loader)
            putParcelable("", requestExtras)
        }
        // Keying the extras by CASBridge's class makes Google deliver them in the mediation extras
        // of CASBridge loads, where findLoader reads the live loader directly unless the bundle
        // was parceled.
        googleRequest.addNetworkExtrasBundle(CASBridge::class.java, extras)
        return loader
    }

    fun findLoader(config: MediationAdConfiguration): AdBridge? {
        val extras: RequestExtras = config.mediationExtras
            .getParcelable("")
            ?: return null
        // The in-memory loader wins; a null loader, as after unparceling, falls back to the
        // pending map by id, which yields null once bindResponse has removed it.
        return extras.getLoader() ?: pendingLoaders[extras.getRequestId()]
    }

    private fun removeLoader(requestId: Int) = pendingLoaders.remove(requestId)

    fun bindResponse(
        base: MediationAdBase,
        loader: ResponseLoader,
        info: ResponseInfo,
        request: MediationAdUnitRequest
    ): GoogleAdBridge? {
        // Without a bridge, only identifiers from the response and request are copied and null is
        // returned.
        val ad = loader.getBridge()

        @Suppress("DEPRECATION")
        if (ad == null) {
            base.creativeId = info.responseId
            // sourceId is 30 for unit ids starting with '/', else 0; revenuePrecision is 2 without
            // a bid response and 1 with one.
            base.sourceId = if (request.unitId.startsWith('/'))
                30 else 0
            base.setUnitId(request.unitId)
            base.revenuePrecision = if (request.bidResponse == null)
                2 else 1
        } else {
            reportResponse(info, request)
            // The bridge is cleared first, so a second bindResponse on the same loader takes the
            // branch above.
            loader.setBridge(null)
            val adapterId = resolveAdapterId(info)
            base.sourceId = adapterId

            // The pending entry is removed before claimAd, so it is gone whether or not an ad is
            // claimed.
            removeLoader(ad.getRequestId())
            @Suppress("DEPRECATION")
            val googleAd = ad.claimAd(adapterId)
            if (googleAd != null) {
                base.setInformation(googleAd.getAd())
                if (MediationAdFactory.isDevLogsEnabled()) {
                    val label = info.loadedAdapterResponseInfo?.credentials
                        ?.getString("label")?.toDoubleOrNull()
                    // In dev logs mode only, a numeric label credential is read as the floor, and
                    // a price below it is logged, for example 0.8 against a label of 1.0.
                    if (label != null && base.costPerMille < label) Log.e(
                        "",
                        "Invalid Mediation logic. Ad loaded price ${base.costPerMille} bellow the floor $label"
                    )
                }
                return googleAd
            } else {
                // With no claimed ad, the price is set to the bridge's floor and revenuePrecision
                // to 3.
                base.costPerMille = ad.getFloor()
                base.revenuePrecision = 3
                // Adapter id 0 keeps the Google unit id and response id; other ids take the
                // placement id from the loading adapter's credentials.
                if (adapterId == 0) {
                    base.setUnitId(request.unitId)
                    base.creativeId = info.responseId
                } else {
                    base.setUnitId(getPlacementId(info, adapterId))
                }
                if (base.extras == null) {
                    base.extras = MediationAdFactory.buildExtras(
                        adapterId,
                        if (adapterId == 0) request.unitLabel else "Lost",
                        ""
                    )
                }
            }
        }
        return null
    }

    // Reads the placement id from the credentials of the adapter that loaded the ad.
    private fun getPlacementId(info: ResponseInfo, adapterId: Int): String {
        // Missing credentials and a missing or unmapped key both produce the string "null", never
        // a null reference; id 9 tries "placement_id" before "pubid".
        val credentials = info.loadedAdapterResponseInfo?.credentials ?: return "null"
        return when (adapterId) {
            10 -> credentials.getString("placementid")
            24 -> credentials.getString("placementid")
            11 -> credentials.getString("spotId")
            23 -> credentials.getString("ad_unit_id")
            3 -> credentials.getString("adLocation")
            4 -> credentials.getString("zoneId")
            5 -> credentials.getString("zone_id")
            14 -> credentials.getString("instanceId")
            1 -> credentials.getString("placementID")
            9 -> credentials.getString("placement_id")
                ?: credentials.getString("pubid")
            else -> null
        } ?: "null"
    }

    private fun reportResponse(info: ResponseInfo, request: MediationAdUnitRequest) {
    }

    /**
     * Writes every key with its raw value into one flat JSON object in keySet order; an empty
     * bundle gives {}.
     */
    fun bundleToJson(bundle: Bundle): String {
        val json = JSONStringer()
        json.`object`()
        bundle.keySet().forEach {
            json.key(it).value(bundle[it])
        }
        json.endObject()
        return json.toString()
    }

    fun applyNativeOptions(
        request: MediationMutableAdUnitRequest,
        config: MediationNativeAdConfiguration
    ) {
        val options: NativeAdOptions = config.nativeAdOptions
        // The AdChoices placement is always copied, while the mute flag is set only when video
        // options exist; otherwise the request keeps its prior value.
        request.setAdChoicesPlacement(options.adChoicesPlacement)

        val videoOptions: VideoOptions? = options.videoOptions
        if (videoOptions != null) {
            request.setVideoMuted(videoOptions.startMuted)
        }
    }
}
