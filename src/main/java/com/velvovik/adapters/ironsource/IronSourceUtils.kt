/*
 * Converts LevelPlay and IronSource data into the mediation model. Network names become adapter
 * ids, precision strings become price type ids, and numeric error codes become AdError values. Ad
 * info and impression data are copied onto a MediationAdBase. Screen ads call applyAdInfo on info
 * changes and applyImpressionData on impressions, and both prefer an attached ad's information for
 * networks that AdapterHelper.isCasNetwork accepts.
 */
package com.velvovik.adapters.ironsource

import android.util.Log
import com.velvovik.adapters.ironsource.core.AdapterHelper
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.impression.LevelPlayImpressionData
import java.util.Locale

internal object IronSourceUtils {

    fun getAdapterIdByNetwork(ad: MediationAd, network: String?): Int {
        // A missing network name maps to 14, the same id as "ironsource".
        if (network == null) return 14
        // Lowercasing with a fixed locale makes matching independent of the device locale, so
        // "AdMob" becomes "admob" and maps to 0.
        return when (network.lowercase(Locale.ENGLISH)) {
            "admob" -> 0
            "vungle" -> 1
            "chartboost" -> 3
            "unityads" -> 4
            "superawesome" -> 6
            "facebook" -> 9
            "inmobi" -> 10
            "fyber" -> 11
            "yandex",
            "yandexads" -> 15
            "hyprmx" -> 16
            "smaato" -> 18
            "bigo" -> 19
            "ogury" -> 20
            "mintegral" -> 23
            "pangle" -> 24
            "verve" -> 29
            "ironsource",
            "ironsourceads" -> 14
            else -> {
                // Unlisted names go through AdNetwork.getAdapterId. If that gives the unknown id
                // 32, it is discarded, a warning is logged and 14 is used.
                val id = AdNetwork.getAdapterId(network)
                if (id == 32) {
                    Log.w("CAS.AI", "IronSource failed to map source id for: $network")
                    14
                } else id
            }
        }
    }

    fun getPriceTypeId(priceType: String?): Int {
        // Matching is exact and case-sensitive. Null, "cpm" or any other value gives 0.
        return when (priceType) {
            "RATE" -> 2
            "CPM" -> 3
            "BID" -> 1
            else -> 0
        }
    }

    /**
     * Codes are grouped into shared AdError codes, and most groups keep the SDK message. 604
     * replaces the message, and 1022 and 1036 drop it. An unlisted code keeps code 0 and appends
     * itself to the message, so code 999 with "x" gives "x; IS Code: 999".
     */
    private fun toAdError(code: Int, message: String) = when (code) {
        2, 501, 502, 505, 506, 527, 615, 616, 624, 626, 715,
        1018, 1019, 1020, 1021, 1029, 1063, 1031 -> AdError(10, message)

        612, 1010,
        600, 601, 602, 603, 607 -> AdError(7, message)

        // Code 508 is split on its message text. Only a message containing "response does not
        // contain" maps to 10.
        508 -> if (message.contains("response does not contain")) {
            AdError(10, message)
        } else {
            AdError(7, message)
        }

        604 -> AdError(0, "Frequency capped")

        1022, 1036 -> AdError(12)

        1023, 1051, 1054, 1057, 1064, 1065, 1066,
        1067, 1068, 1069 -> AdError(1, message)

        1035, 1024, 621, 1058, 1158, 606, 509 -> AdError.NO_FILL
        526 -> AdError.REACHED_CAP
        520 -> AdError.NO_CONNECTION
        1052, 1055, 608, 609, 1032, 1033 -> AdError(8, message)
        510 -> AdError(3, message)
        else -> AdError(0, "$message; IS Code: $code")
    }

    /**
     * All three public overloads pass their code and message into the same private mapping, so the
     * tables apply equally to init, load and legacy errors.
     */
    fun toAdError(e: IronSourceError) = toAdError(e.errorCode, e.errorMessage)

    fun toAdError(e: LevelPlayAdError) = toAdError(e.errorCode, e.errorMessage)

    fun toAdError(e: LevelPlayInitError) = toAdError(e.errorCode, e.errorMessage)

    fun applyAdInfo(base: MediationAdBase, adInfo: LevelPlayAdInfo, ad: MediationAd?) {
        val network = adInfo.adNetwork
        // Information is copied from the attached ad only when one exists and the network is
        // accepted. Otherwise it is derived from the LevelPlay info.
        if (ad != null && AdapterHelper.isCasNetwork(network)) {
            base.setInformation(ad)
        } else {
            applyAdInfo(base, adInfo, network)
        }
    }

    fun applyAdInfo(base: MediationAdBase, info: LevelPlayAdInfo, network: String?) {
        base.unitId = info.instanceId
        base.sourceId = getAdapterIdByNetwork(base, network)
        base.creativeId = info.creativeId
        // LevelPlay revenue is per impression, so multiplying by 1000 gives CPM. For example,
        // revenue 0.002 becomes a CPM of 2.0.
        base.costPerMille = info.revenue * 1000.0
        base.revenuePrecision = getPriceTypeId(info.precision)
    }

    fun applyImpressionData(
        base: MediationAdBase,
        data: LevelPlayImpressionData,
        auctionId: String?,
        ad: MediationAd?
    ) {
        // Impressions from another auction are dropped entirely, and onAdImpression is not sent
        // for them.
        if (data.auctionId != auctionId) return
        val network = data.adNetwork
        if (ad != null && AdapterHelper.isCasNetwork(network)) {
            base.setInformation(ad)
        } else {
            base.sourceId = getAdapterIdByNetwork(base, network)
            // Nullable fields overwrite only when present. Precision changes only together with
            // revenue, so the two stay consistent.
            data.creativeId?.let { base.creativeId = it }
            data.instanceId?.let { base.unitId = it }
            data.revenue?.let {
                base.costPerMille = it.toDouble() * 1000.0
                base.revenuePrecision = getPriceTypeId(data.precision)
            }
        }
        // Both branches reach this call, so every impression that matches the auction is reported
        // once here.
        base.listener?.onAdImpression(base)
    }
}
