package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.BidJsonHelper
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.mediation.MediationSdkFactory
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

/**
 * Builds the OpenRTB bid request, adding fields on top of the base request: display manager, ad
 * type and network ids in imp.ext, consent in user.ext and publisher data in app.
 */
class BigoBidRequest(
    data: MediationUnitInfo, request: ContentAdRequest, config: AdConfig
) : OpenRtbRequest(
    data,
    request,
    resolveEndpoint(config),
    5
) {
    val appId: String? = config.appId

    /**
     * A loss reason of 103 is sent as 102, and every other reason is passed on unchanged.
     */
    override fun noticeLoss(reason: Int, price: Double, winnerNetworkId: Int) {
        val code = if (reason == 103) 102 else reason
        super.noticeLoss(code, price, winnerNetworkId)
    }

    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)
        imp.writeName("displaymanager")
        imp.writeString("bigo.sg")
        // The version is sent only when the SDK info for id 19 has one, so the field can be
        // missing from the request.
        val sdkVersion = MediationSdkFactory.createLogs(19)
            .sdkInfo(true).sdkVersion
        if (sdkVersion != null) {
            imp.writeName("displaymanagerver")
            imp.writeString(sdkVersion)
        }
        imp.writeName("ext")
        imp.beginBlock(3, "{")
        // Every ad view format maps to 2 before the value mapping is checked. Values 1 to 4 map to
        // 3, 4, 12 and 1, and any other format is sent as 0.
        val adType = when {
            AdContext.format.isAdView() -> 2
            else -> when (AdContext.format.value) {
                1 -> 3
                2 -> 4
                3 -> 12
                4 -> 1
                else -> 0 // Unknown
            }
        }
        imp.writeName("adtype")
        imp.writeInt(adType)
        imp.writeName("networkids")
        imp.beginBlock(3, "{")
            if (appId != null) {
                imp.writeName("appid")
                imp.writeString(appId)
            }
            val unitId = unitId
            if (unitId != null) {
                imp.writeName("placementid")
                imp.writeString(unitId)
            }
        // There are two endBlock calls because the first one closes networkids and the second one
        // closes ext.
        imp.endBlock(3, 5, "}")
        imp.endBlock(3, 5, "}")
    }

    /**
     * Full screen formats are described twice, as a banner object and as a video object. Both use
     * the same screen size, so the bidder can answer with either kind of creative.
     */
    override fun writeVideoImp(imp: JsonWriter) {
        imp.writeName("instl")
        // Only format value 1 is marked as an interstitial (instl = 1). Every other format is sent
        // as 0.
        imp.writeInt(if (AdContext.format.value == 1) 1 else 0)

        val portrait = isPortraitScreen()

        imp.writeName("banner")
        imp.beginBlock(3, "{")

                imp.writeName("battr") // Blocked Creative Attributes
                imp.beginBlock(1, "[")
                for (attr in intArrayOf(1, 2, 5, 8, 9, 14, 17)) {
                    imp.writeInt(attr)
                }
                imp.endBlock(1, 2, "]")

                // btype is written as an empty array, so no creative types are blocked.
                imp.writeName("btype") // Blocked Creative Types
                imp.beginBlock(1, "[")

                imp.endBlock(1, 2, "]")

                imp.writeName("pos")
                imp.writeInt(7)
                // The screen size is written twice, once on the banner itself and once as its only
                // format entry.
                writeScreenSize(portrait, imp)

                imp.writeName("format")
                imp.beginBlock(1, "[")
                    imp.beginBlock(3, "{")
                        writeScreenSize(portrait, imp)
                    imp.endBlock(3, 5, "}")
                imp.endBlock(1, 2, "]")

        imp.endBlock(3, 5, "}")

        imp.writeName("video")
        imp.beginBlock(3, "{")

            imp.writeName("mimes") // Supported Content types
            imp.beginBlock(1, "[")
            for (type in arrayOf("video/mp4", "video/3gpp", "video/3gpp2", "video/x-m4v")) {
                imp.writeString(type)
            }
            imp.endBlock(1, 2, "]")

            BidJsonHelper.writeIntPairs(imp, "minduration", 5, "maxduration", 60)

            writeScreenSize(portrait, imp)

            imp.writeName("companiontype")
            imp.beginBlock(1, "[")
            for (type in intArrayOf(1)) {
                imp.writeInt(type)
            }
            imp.endBlock(1, 2, "]")

            imp.writeName("battr") // Blocked Creative Attributes
            imp.beginBlock(1, "[")
            for (attr in intArrayOf(1, 2, 5, 8, 9, 14, 17)) {
                imp.writeInt(attr)
            }
            imp.endBlock(1, 2, "]")

            BidJsonHelper.writeIntPairs(imp, "pos", 7, "placement", 5)

            BidJsonHelper.writeIntPairs(imp, "linearity", 1, "startdelay", 0)

            imp.writeName("playbackmethod") // Supported Playback methods
            imp.beginBlock(1, "[")
            for (method in intArrayOf(1)) {
                imp.writeInt(method)
            }
            imp.endBlock(1, 2, "]")

            // Skip limits are left out for REWARDED, so rewarded video is not offered as
            // skippable. Every other format can be skipped after 5 seconds.
            if (AdContext.format != AdFormat.REWARDED) {
                BidJsonHelper.writeIntPairs(imp, "skipmin", 1, "skipafter", 5)
            }
        imp.endBlock(3, 5, "}")
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        buyerUid?.let {
            user.writeName("buyeruid")
            user.writeString(it)
        }
        user.writeName("ext")
        user.beginBlock(3, "{")
        val gdprMode = SdkSettings.consentSettings
        if (gdprMode.isAppliesGDPR()) {
            // Consent is sent only when GDPR applies. It is "1" only when hasConsent(33) is
            // exactly true, so a null result is sent as "0".
            val consent = if (gdprMode.hasConsent(33) == true) "1" else "0"
            user.writeName("consent")
            user.writeString(consent)
        }
        user.endBlock(3, 5, "}")
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        // Both app.id and publisher.id use the name "id", but they are written inside different
        // JSON objects.
        if (appId != null) {
            app.writeName("id")
            app.writeString(appId)
        }
        app.writeName("publisher")
        app.beginBlock(3, "{")

            val sdkSettings = SdkSettings.deviceInfo
            val publisherId = sdkSettings.publisherId
            if (publisherId != null) {
                app.writeName("id")
                app.writeString(publisherId)
            }

            val appName = sdkSettings.appName
            if (appName != null) {
                app.writeName("name")
                app.writeString(appName)
            }

        app.endBlock(3, 5, "}")
    }

    override fun writeBannerFormat(
        request: MediationBannerAdRequest,
        banner: JsonWriter
    ) {
        // The base size fields are written twice, once on the banner itself and once as the first
        // entry in format.
        super.writeBannerFormat(request, banner)
        banner.writeName("format")
        banner.beginBlock(1, "[")
            banner.beginBlock(3, "{")
                super.writeBannerFormat(request, banner)
            banner.endBlock(3, 5, "}")

            // Adaptive and inline sizes add a 300x50 entry and the request's own width and height
            // as extra format entries.
            if (request.adSize.isAdaptive() || request.adSize.isInline()) {
                banner.beginBlock(3, "{")
                    banner.writeName("w")
                    banner.writeInt(300)
                    banner.writeName("h")
                    banner.writeInt(50)
                banner.endBlock(3, 5, "}")

                banner.beginBlock(3, "{")
                    banner.writeName("w")
                    banner.writeInt(request.adSize.width)
                    banner.writeName("h")
                    banner.writeInt(request.adSize.height)
                banner.endBlock(3, 5, "}")
            }
        banner.endBlock(1, 2, "]")

        banner.writeName("pos") // Ad Position
        banner.writeInt(5)

        banner.writeName("api") // Supported Frameworks
        banner.beginBlock(1, "[")
        for (framework in intArrayOf(3, 5, 7)) {
            banner.writeInt(framework)
        }
        banner.endBlock(1, 2, "]")

        banner.writeName("battr") // Blocked Creative Attributes
        banner.beginBlock(1, "[")
        for (attr in intArrayOf(1, 2, 5, 8, 9, 14, 17)) {
            banner.writeInt(attr)
        }
        banner.endBlock(1, 2, "]")
    }

    override fun writeNativeFormat(
        request: MediationNativeAdRequest,
        imp: JsonWriter
    ) {
        imp.writeName("native")
        imp.beginBlock(3, "{")

        imp.writeName("ver") // OpenRtB version
        imp.writeString("1.2")

        imp.writeName("request") // Request
        // The native request is written as a JSON string inside the native object, not as a nested
        // object. Its quotes are escaped by writeString.
        imp.writeString(
            """{"native":{"ver":"1.2","context":1,"privacy":1,"eventtrackers":[{"event":1,"methods":[1,2]}],"assets":[{"id":1,"title":{"len":140}},{"id":2,"img":{"type":1,"hmin":50,"wmin":50}},{"id":3,"img":{"type":3,"hmin":200,"wmin":200}},{"id":4,"data":{"type":1,"len":25}},{"id":5,"data":{"type":2,"len":140}},{"id":6,"data":{"type":3}},{"id":7,"data":{"type":4}},{"id":8,"data":{"type":6}},{"id":9,"data":{"type":11,"len":25}},{"id":10,"data":{"type":12,"len":25}},{"id":11,"video":{"mimes":["video\/mp4"],"minduration":0,"maxduration":60,"protocols":[2,3]}}]}}"""
        )

        imp.writeName("battr") // Blocked Creative Attributes
        imp.beginBlock(1, "[")
        for (attr in intArrayOf(8, 9, 10, 14)) {
            imp.writeInt(attr)
        }
        imp.endBlock(1, 2, "]")

        imp.endBlock(3, 5, "}")
    }

    companion object {
        /**
         * An "endpoint" parameter in the config overrides the whole URL. If it is missing, the
         * host is chosen by the country code, and any unlisted or null country gets the last host.
         */
        private fun resolveEndpoint(config: AdConfig): String {
            config.getStrParameter("endpoint")?.let {
                return it
            }

            val cc = SdkSettings.geoInfo.countryCode
            val basePath = when (cc) {
                "AR", "BR", "CA", "CL", "CO", "US", "MX", "PE" ->
                    "https://api.img-static.tech/"
                "ID", "IN", "JP", "KR", "MY", "PH", "SG", "TH", "VN" ->
                    "https://api.gov-img.site/"
                else ->
                    "https://api.gov-static.tech/"
            }
            // "endpointid" replaces only the path that follows the chosen host.
            return basePath + (config.getStrParameter("endpointid") ?: "Ad/GetUniAdS2s?id=200117")
        }

    }
}
