/*
 * Builds an OpenRTB bid request for source id 15, with the endpoint taken from the "endpoint"
 * parameter or a default address. It changes the base writers in several places. Video impressions
 * carry only an interstitial flag, and the impression ext names the ad type. Consent goes into
 * regs.ext, the collected signal is sent inside user.data, and the app gets a publisher object
 * from device info. extractSignalData reads the network's signal back from a bid response's ext.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.mediation.SourceConfig
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

internal class YandexBidRequest(
    data: MediationUnitInfo,
    request: ContentAdRequest,
    config: SourceConfig
) : OpenRtbRequest(
    data, request,
    config.getStrParameter("endpoint") ?: "https://mobile.yandexadexchange.net/openbidding?ssp-id=YOUR_SSP_ID",
    5
) {
    /**
     * Does not call the base writer; instl is 1 only for the interstitial format, so rewarded
     * video gets 0.
     */
    override fun writeVideoImp(imp: JsonWriter) {
        imp.name("instl").value(if (request.format == AdFormat.INTERSTITIAL) 1 else 0)
    }

    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)
        imp.name("ext").run {
            beginBracket(3, "{")
            // Ad view formats are always "banner". Other formats map by value, for example value 2
            // gives "rewarded", and unknown values give an empty string.
            name("ad_type").value(
                if (request.format.isAdView()) "banner"
                else when (request.format.value) {
                    1 -> "interstitial"
                    2 -> "rewarded"
                    3 -> "appopenad"
                    4 -> "native"
                    else -> ""
                }
            )
            endBracket(3, 5, "}")
        }
    }

    override fun writeRegsExt(regsExt: JsonWriter) {
        val consentData = SdkSettings.consentSettings
        // The numeric consent flag needs GDPR to apply and a non-null hasConsent answer, while the
        // TCF string is written whenever it exists.
        if (consentData.isAppliesGDPR) {
            consentData.hasConsent(33)?.let {
                regsExt.name("consent").value(if (it) 1 else 0)
            }
        }
        consentData.consentString?.let {
            regsExt.name("tcf_consent_string").value(it)
        }
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        // Writes user.data as a one-element array whose segment array holds a single object
        // carrying the signal.
        user.name("data").run {
            beginBracket(1, "[")
            run {
                beginBracket(3, "{")
                name("segment").run {
                    beginBracket(1, "[")
                    run {
                        beginBracket(3, "{")
                        name("signal").value(signalData)
                        endBracket(3, 5, "}")
                    }
                    endBracket(1, 2, "]")
                }
                endBracket(3, 5, "}")
            }
            endBracket(1, 2, "]")
        }
    }

    override fun extractSignalData(bid: BidResponse): String? {
        // Null when json, ext or signaldata is missing. Non-string values are converted with
        // toString.
        return bid.json?.optJSONObject("ext")?.opt("signaldata")?.toString()
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        // The publisher object is always written, and it is empty when device info has neither a
        // publisher id nor an app name.
        app.name("publisher").run {
            beginBracket(3, "{")
            val info = SdkSettings.deviceInfo
            info.publisherId?.let {
                name("id").value(it)
            }
            info.appName?.let {
                name("name").value(it)
            }
            endBracket(3, 5, "}")
        }
    }

    override fun writeBannerFormat(request: MediationBannerAdRequest, banner: JsonWriter) {
        // Only the width and height of the ad size are written, without calling the base writer.
        banner.name("w").value(request.adSize.width)
        banner.name("h").value(request.adSize.height)
    }

    override fun writeNativeFormat(request: MediationNativeAdRequest, imp: JsonWriter) {

    }
}
