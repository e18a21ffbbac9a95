/*
 * Builds an OpenRTB bid request for one mediation source by overriding the base hooks that write
 * the impression, video, banner, native, user and app parts into a JsonWriter. The endpoint is
 * chosen once, at construction, by resolveEndpoint from the SourceConfig and the SDK's geo
 * settings. Most writers call the base version first and then append fields. Every beginBracket is
 * matched by an endBracket of the same bracket kind, so the nesting of the emitted JSON depends on
 * these calls staying paired and in order.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.mediation.SourceConfig
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.mediation.MediationSdkFactory
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

/**
 * resolveEndpoint lives in the companion because the superclass constructor needs the URL before
 * any instance member, such as appId, is initialised.
 */
internal class BigoBidRequest(
    data: MediationUnitInfo, request: ContentAdRequest, config: SourceConfig
) : OpenRtbRequest(
    data,
    request,
    resolveEndpoint(config),
    5
) {
    /**
     * Read once from the config. When it is null, both the imp ext and the app object leave out
     * their app id fields.
     */
    val appId: String? = config.appId

    override fun noticeLoss(reason: Int, price: Double, winnerNetworkId: Int) {
        // Loss reason 103 is reported to the base class as 102, and every other reason passes
        // through unchanged, as do price and winner id.
        val code = if (reason == 103) 102 else reason
        super.noticeLoss(code, price, winnerNetworkId)
    }

    /**
     * Adds a display manager name to the base impression, plus its version when the adapter of
     * network 19 reports one. It then writes an ext object that holds the ad type and a nested
     * networkids object.
     */
    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)
        imp.name("displaymanager")
        imp.value("bigo.sg")
        val sdkVersion = MediationSdkFactory.getNetwork(19)
            .getAdapter(true).sdkVersion
        if (sdkVersion != null) {
            imp.name("displaymanagerver")
            imp.value(sdkVersion)
        }
        imp.name("ext")
        imp.beginBracket(3, "{")
        // Any view-based format gives 2 before the numeric value is checked. Otherwise value 1
        // gives 3, 2 gives 4, 3 gives 12 and 4 gives 1, so a non-view format with value 3 is sent
        // as adtype 12, and any other value is sent as 0.
        val adType = when {
            request.format.isAdView -> 2
            else -> when (request.format.value) {
                1 -> 3
                2 -> 4
                3 -> 12
                4 -> 1
                else -> 0 // Unknown
            }
        }
        imp.name("adtype")
        imp.value(adType)
        imp.name("networkids")
        imp.beginBracket(3, "{")
            if (appId != null) {
                imp.name("appid")
                imp.value(appId)
            }
            // Copied into a local so the null check smart-casts it before it is written as
            // placementid.
            val unitId = unitId
            if (unitId != null) {
                imp.name("placementid")
                imp.value(unitId)
            }
        // There are two endBracket calls because the first one closes networkids and the second one
        // closes ext.
        imp.endBracket(3, 5, "}")
        imp.endBracket(3, 5, "}")
    }

    /**
     * Writes a video impression that also carries a banner object. instl is 1 only when the format
     * value is 1.
     */
    override fun writeVideoImp(imp: JsonWriter) {
        imp.name("instl")
        imp.value(if (request.format.value == 1) 1 else 0)

        // Computed once so the banner, its single format entry and the video object all get the
        // same orientation from writeScreenSize.
        val portrait = isPortrait()

        imp.name("banner")
        imp.beginBracket(3, "{")

                imp.name("battr") // Blocked Creative Attributes
                imp.beginBracket(1, "[")
                for (attr in intArrayOf(1, 2, 5, 8, 9, 14, 17)) {
                    imp.value(attr)
                }
                imp.endBracket(1, 2, "]")

                imp.name("btype") // Blocked Creative Types
                imp.beginBracket(1, "[")

                imp.endBracket(1, 2, "]")

                imp.name("pos")
                imp.value(7)
                writeScreenSize(portrait, imp)

                imp.name("format")
                imp.beginBracket(1, "[")
                    imp.beginBracket(3, "{")
                        writeScreenSize(portrait, imp)
                    imp.endBracket(3, 5, "}")
                imp.endBracket(1, 2, "]")

        imp.endBracket(3, 5, "}")

        imp.name("video")
        imp.beginBracket(3, "{")

            imp.name("mimes") // Supported Content types
            imp.beginBracket(1, "[")
            for (type in arrayOf("video/mp4", "video/3gpp", "video/3gpp2", "video/x-m4v")) {
                imp.value(type)
            }
            imp.endBracket(1, 2, "]")

            imp.writeIntFields("minduration", 5, "maxduration", 60)

            writeScreenSize(portrait, imp)

            imp.name("companiontype")
            imp.beginBracket(1, "[")
            for (type in intArrayOf(1)) {
                imp.value(type)
            }
            imp.endBracket(1, 2, "]")

            imp.name("battr") // Blocked Creative Attributes
            imp.beginBracket(1, "[")
            for (attr in intArrayOf(1, 2, 5, 8, 9, 14, 17)) {
                imp.value(attr)
            }
            imp.endBracket(1, 2, "]")

            imp.writeIntFields("pos", 7, "placement", 5)

            imp.writeIntFields("linearity", 1, "startdelay", 0)

            imp.name("playbackmethod") // Supported Playback methods
            imp.beginBracket(1, "[")
            for (method in intArrayOf(1)) {
                imp.value(method)
            }
            imp.endBracket(1, 2, "]")

            // Skip settings are written for every format except REWARDED, so a rewarded video
            // carries neither skipmin nor skipafter.
            if (request.format != AdFormat.REWARDED) {
                imp.writeIntFields("skipmin", 1, "skipafter", 5)
            }
        imp.endBracket(3, 5, "}")
    }

    /**
     * buyeruid is added only when the unit data holds that string parameter. The ext object is
     * always written, and it is empty when GDPR does not apply.
     */
    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        data.getStrParameter("buyeruid")?.let {
            user.name("buyeruid")
            user.value(it)
        }
        user.name("ext")
        user.beginBracket(3, "{")
        val consentSettings = SdkSettings.consentSettings
        if (consentSettings.isAppliesGDPR()) {
            // Because the comparison is with == true, a null result from hasConsent(33) is sent as
            // "0", just like false.
            val consent = if (consentSettings.hasConsent(33) == true) "1" else "0"
            user.name("consent")
            user.value(consent)
        }
        user.endBracket(3, 5, "}")
    }

    /**
     * The app id comes from the source config, while the publisher id and name come from device
     * info. Each null value is skipped, so publisher can be an empty object.
     */
    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        if (appId != null) {
            app.name("id")
            app.value(appId)
        }
        app.name("publisher")
        app.beginBracket(3, "{")

            val deviceInfo = SdkSettings.deviceInfo
            val publisherId = deviceInfo.publisherId
            if (publisherId != null) {
                app.name("id")
                app.value(publisherId)
            }

            val appName = deviceInfo.appName
            if (appName != null) {
                app.name("name")
                app.value(appName)
            }

        app.endBracket(3, 5, "}")
    }

    /**
     * Writes the base banner fields at the banner level, then again as the first entry of the
     * format array.
     */
    override fun writeBannerFormat(
        request: MediationBannerAdRequest,
        banner: JsonWriter
    ) {
        super.writeBannerFormat(request, banner)
        banner.name("format")
        banner.beginBracket(1, "[")
            banner.beginBracket(3, "{")
                super.writeBannerFormat(request, banner)
            banner.endBracket(3, 5, "}")

            // For example, an adaptive size of 360 by 60 gives three format entries: the base one,
            // 300 by 50, and 360 by 60. Any other size gives only the base entry.
            if (request.adSize.isAdaptive() || request.adSize.isInline()) {
                banner.beginBracket(3, "{")
                    banner.name("w")
                    banner.value(300)
                    banner.name("h")
                    banner.value(50)
                banner.endBracket(3, 5, "}")

                banner.beginBracket(3, "{")
                    banner.name("w")
                    banner.value(request.adSize.width)
                    banner.name("h")
                    banner.value(request.adSize.height)
                banner.endBracket(3, 5, "}")
            }
        banner.endBracket(1, 2, "]")

        banner.name("pos") // Ad Position
        banner.value(5)

        banner.name("api") // Supported Frameworks
        banner.beginBracket(1, "[")
        for (framework in intArrayOf(3, 5, 7)) {
            banner.value(framework)
        }
        banner.endBracket(1, 2, "]")

        banner.name("battr") // Blocked Creative Attributes
        banner.beginBracket(1, "[")
        for (attr in intArrayOf(1, 2, 5, 8, 9, 14, 17)) {
            banner.value(attr)
        }
        banner.endBracket(1, 2, "]")
    }

    /**
     * The native request is a fixed string that is the same on every call.
     */
    override fun writeNativeFormat(
        request: MediationNativeAdRequest,
        imp: JsonWriter
    ) {
        imp.name("native")
        imp.beginBracket(3, "{")

        imp.name("ver") // OpenRTB version
        imp.value("1.2")

        imp.name("request") // Request
        // The native request is written as a JSON string inside the native object, not as a nested
        // object. Its quotes are escaped by value.
        imp.value(
            """{"native":{"ver":"1.2","context":1,"privacy":1,"eventtrackers":[{"event":1,"methods":[1,2]}],"assets":[{"id":1,"title":{"len":140}},{"id":2,"img":{"type":1,"hmin":50,"wmin":50}},{"id":3,"img":{"type":3,"hmin":200,"wmin":200}},{"id":4,"data":{"type":1,"len":25}},{"id":5,"data":{"type":2,"len":140}},{"id":6,"data":{"type":3}},{"id":7,"data":{"type":4}},{"id":8,"data":{"type":6}},{"id":9,"data":{"type":11,"len":25}},{"id":10,"data":{"type":12,"len":25}},{"id":11,"video":{"mimes":["video\/mp4"],"minduration":0,"maxduration":60,"protocols":[2,3]}}]}}"""
        )

        imp.name("battr") // Blocked Creative Attributes
        imp.beginBracket(1, "[")
        for (attr in intArrayOf(8, 9, 10, 14)) {
            imp.value(attr)
        }
        imp.endBracket(1, 2, "]")

        imp.endBracket(3, 5, "}")
    }

    companion object {
        /**
         * An endpoint parameter in the config is returned verbatim and wins over everything else.
         * Otherwise a base path is picked from the country code, and the endpointid parameter, or
         * a default path, is appended.
         */
        private fun resolveEndpoint(config: SourceConfig): String {
            config.getStrParameter("endpoint")?.let {
                return it
            }

            val cc = SdkSettings.geoInfo.countryCode
            // Codes are matched exactly, so a null, unlisted or lowercase code falls through to
            // the last base path.
            val basePath = when (cc) {
                "AR", "BR", "CA", "CL", "CO", "US", "MX", "PE" ->
                    "https://api.img-static.tech/"
                "ID", "IN", "JP", "KR", "MY", "PH", "SG", "TH", "VN" ->
                    "https://api.gov-img.site/"
                else ->
                    "https://api.gov-static.tech/"
            }
            // Each base path ends with a slash and the two strings are joined with nothing in
            // between, so endpointid is read as a path relative to that root.
            return basePath + (config.getStrParameter("endpointid") ?: "Ad/GetUniAdS2s?id=200117")
        }

    }
}
