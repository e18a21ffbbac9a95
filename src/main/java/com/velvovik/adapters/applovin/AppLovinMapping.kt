/*
 * Translates between the mediation SDK and AppLovin MAX. It picks a numeric network id for a
 * loaded MaxAd from its adapter class name, converts errors both ways between AdError,
 * MaxAdapterError and MaxError, and reads semicolon-separated extra key lists from a request.
 * Every function is a stateless extension, and none depends on another being called first.
 */
package com.velvovik.adapters.applovin

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo
import com.applovin.mediation.adapter.MaxAdapterError
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError

/**
 * The adapter name comes from asAppLovinAd() first. If that yields null, the fallback is the first
 * waterfall response whose load state is AD_LOADED.
 */
internal fun MaxAd.getAdNetworkId(): Int {
    // Uses the adapter class name when available, otherwise the first waterfall response in the
    // AD_LOADED state.
    val adapterName = this.asAppLovinAd()?.adapterClassName
        ?: this.waterfall?.networkResponses?.firstOrNull { it.adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED }
            ?.mediatedNetwork?.adapterClassName
    if (adapterName == null) {
        if (MediationAdFactory.isDevLogsEnabled) {
            Log.w("CAS.AI_C", "(D) Not found adapter for loaded ad: ${this.networkName}")
        }
        // With no adapter name, the result is 5, the same id the table gives to "AppLovin".
        return 5 // Default network id
    }
    // Strip the package and the adapter suffix from the class name
    val networkName = adapterName.substring(adapterName.lastIndexOf('.') + 1)
        .removeSuffix("MediationAdapter")
    if (MediationAdFactory.isDevLogsEnabled) {
        Log.d("CAS.AI_C", "(D) Found network: $networkName")
    }
    // Several names map to one id because they are aliases of the same network, such as "Pangle"
    // and "ByteDance" both giving 24.
    when (networkName) {
        "Google" -> return 0 // Google
        "Vungle" -> return 1 // Vungle
        "Chartboost" -> return 3 // Chartboost
        "UnityAds" -> return 4 // UnityAds
        "AppLovin" -> return 5 // AppLovin
        "StartApp" -> return 7 // StartApp
        "Facebook" -> return 9 // Facebook
        "InMobi" -> return 10 // InMobi
        "Inneractive" -> return 11
        "MyTarget" -> return 12 // MyTarget
        "IronSource" -> return 14 // IronSource
        "Yandex" -> return 15 // Yandex
        "HyprMX" -> return 16 // HyprMX
        "Smaato" -> return 18 // Smaato
        "BigoAds", "MDBigoAds" -> return 19 // BigoAds
        "OguryPresage", "Ogury" -> return 20 // Ogury Presage
        "Madex" -> return 21 // Madex
        "Mintegral" -> return 23 // Mintegral
        "Pangle", "ByteDance" -> return 24 // Pangle
        "YsoNetwork", "ALYsoNetwork" -> return 25 // YsoNetwork
        "Maticoo" -> return 27 // Maticoo
        "Verve" -> return 29 // Verve
        "GoogleAdManager" -> return 30 // GoogleAdManager
        "PubMatic" -> return 33 // PubMatic
    }
    // Unlike the other logs here, this warning is not gated on isDevLogsEnabled. It fires for
    // every name missing from the table.
    Log.w("CAS.AI_C", "Loaded custom network: $networkName")
    return 32 // Custom network
}

/**
 * Only codes 1, 3, 8, 9 and 10 get a specific MAX error. Code 10 and the INTERNAL_ERROR fallback
 * keep the original code and message, so the source detail reaches MAX.
 */
internal fun AdError.toMaxAdapterError(): MaxAdapterError {
    when (code) {
        1 -> return MaxAdapterError.AD_EXPIRED
        3 -> return MaxAdapterError.NO_FILL
        8 -> return MaxAdapterError.TIMEOUT
    }
    if (code == 10) {
        return MaxAdapterError(MaxAdapterError.INVALID_CONFIGURATION, code, message)
    }
    if (code == 9) {
        return MaxAdapterError.NO_CONNECTION
    }
    return MaxAdapterError(MaxAdapterError.INTERNAL_ERROR, code, message)
}

/**
 * Each case is matched on MaxError.code. Where a message is passed on, the mediated network's
 * message is preferred and the MAX message is used only when that one is empty.
 */
internal fun MaxError.toAdError(): AdError = when (code) {
    204 -> AdError.NO_FILL
    -5603 -> AdError(
        10, "Ad Unit ID is invalid or disabled"
    )
    -5602 -> AdError(1, message)
    -1 -> if (message.startsWith("Disabled ad format")) {
        // A -1 whose message starts with "Disabled ad format" is reported as code 10. Any other -1
        // becomes the generic code 0.
        AdError(
            10,
            mediatedNetworkErrorMessage.ifEmpty { message })
    } else AdError(0, mediatedNetworkErrorMessage.ifEmpty { message })
    -5001 -> if (message.startsWith("MAX")) AdError.NO_FILL else
        AdError(0, message)
    -5213,
    -5205,
    -24 -> AdError.NOT_READY
    -23 -> AdError(12)
    -5214 -> AdError.REACHED_CAP
    -1001 -> AdError.TIMEOUT
    -1009,
    -1000 -> AdError.NO_CONNECTION
    else -> AdError(0, mediatedNetworkErrorMessage.ifEmpty { message })
}

internal fun MaxAdWaterfallInfo.verifyWaterfall(request: MediationAdUnitRequest) {

}

/**
 * The parameter key is the format's field plus a suffix. For example, "a;b" yields ["a", "b"]. A
 * missing parameter yields null, and an empty value yields a single empty string.
 */
internal fun MediationAdUnitRequest.splitTrueExtraKeys(): List<String>? {
    return getStrParameter(format.field + "_extra_keys_true")?.split(';')
}

internal fun MediationAdUnitRequest.splitFalseExtraKeys(): List<String>? {
    return getStrParameter(format.field + "_extra_keys_false")?.split(';')
}
