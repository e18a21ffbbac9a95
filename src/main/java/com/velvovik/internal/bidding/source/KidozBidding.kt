/*
 * Assembles an OpenRTB bid request for one source by adding source-specific fields on top of the
 * base request writer. Each override first calls its super method and then appends its own keys to
 * the JsonWriter it is given. The endpoint URL is built in the companion object while the
 * superclass constructor arguments are evaluated. That step settles the publisher id in the config
 * and in the shared PublisherIds holder before the publisherId field is read for writeApp. Bid
 * bodies are returned unchanged as ad markup.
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

/**
 * Builds an OpenRTB 2.5 request. Building the endpoint settles the config's publisher id (the
 * built-in one when it is missing), which this request keeps for writeApp.
 */
internal class KidozBidding(
    data: MediationUnitInfo,
    request: ContentAdRequest,
    config: SourceConfig
) : OpenRtbRequest(
    data = data,
    request = request,
    endpoint = buildEndpoint(config),
    openRtbVersion = 5
) {
    /**
     * Initialized only after buildEndpoint has run, so it holds the settled id. If either the id
     * or the token was missing, it holds the fallback id, even when an id had been configured.
     */
    private val publisherId: String? = config.publisherId

    /**
     * The displaymanager fields are only written when the request has an adapter. The platform
     * name is chosen by adapterId 2, the same split that buildEndpoint uses to pick fallback
     * credentials.
     */
    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)
        val adapter = request.adapter ?: return
        val platform = if (adapter.config.adapterId == 2)
            "kidoz-sdk" else "prado-sdk"
        imp.name("displaymanager")
        imp.value(platform)
        // When the adapter reports no version, only displaymanagerver is left out; displaymanager
        // is still written.
        val version = adapter.getSDKVersion()
        if (version != null) {
            imp.name("displaymanagerver")
            imp.value(version)
        }
    }

    /**
     * Writes both a banner and a video object into the same imp. Every object or array opened with
     * beginBracket(3, "{") or beginBracket(1, "[") must be closed by a matching call, or the JSON is left
     * unbalanced. The screen size goes both directly on each object and inside a one-element
     * format array.
     */
    override fun writeVideoImp(imp: JsonWriter) {
        // Written before any object is opened, so instl sits directly on the imp, beside banner
        // and video.
        imp.name("instl")
        imp.value(1)

        // Computed once so that every writeScreenSize call below writes the same orientation.
        val isPortrait = isPortrait()

        imp.name("banner").beginBracket(3, "{")
        val mimes = arrayOf("image/jpg", "image/gif", "text/html")
        imp.name("mimes")
        imp.beginBracket(1, "[")
        for (mime in mimes) {
            imp.value(mime)
        }
        imp.endBracket(1, 2, "]")
        writeScreenSize(isPortrait, imp)
        // The chain opens the format array and its single object, and the matching chain after
        // writeScreenSize closes them in reverse order.
        imp.name("format").beginBracket(1, "[").beginBracket(3, "{")
        writeScreenSize(isPortrait, imp)
        imp.endBracket(3, 5, "}").endBracket(1, 2, "]")
        imp.name("pos").value(7)
        val apis = intArrayOf(5, 6, 7)
        imp.name("api").beginBracket(1, "[")
        for (api in apis) {
            imp.value(api)
        }
        imp.endBracket(1, 2, "]")
        imp.name("vcm").value(1)

        // Closes the banner object, so video is written as a sibling key in the same imp.
        imp.endBracket(3, 5, "}")

        imp.name("video").beginBracket(3, "{")
        val videoMimes = arrayOf("video/mp4")
        imp.name("mimes")
        imp.beginBracket(1, "[")
        for (mime in videoMimes) {
            imp.value(mime)
        }
        imp.endBracket(1, 2, "]")
        writeScreenSize(isPortrait, imp)
        imp.name("minduration").value(5)
        imp.name("maxduration").value(120)
        imp.name("linearity").value(1)
        imp.name("boxingallowed").value(1)
        imp.name("sequence").value(1)
        imp.name("skip").value(1)
        imp.name("pos").value(7)
        imp.name("placement").value(5)
        // Each array below follows the same pattern: the name, one opening bracket, one value per
        // element, then one closing bracket.
        val videoProtocols = intArrayOf(2, 5, 3, 6, 7, 8)
        imp.name("protocols").beginBracket(1, "[")
        for (protocol in videoProtocols) {
            imp.value(protocol)
        }
        imp.endBracket(1, 2, "]")
        val videoDelivery = intArrayOf(1)
        imp.name("delivery").beginBracket(1, "[")
        for (delivery in videoDelivery) {
            imp.value(delivery)
        }
        imp.endBracket(1, 2, "]")
        val videoPlaybackMethod = intArrayOf(1, 2)
        imp.name("playbackmethod").beginBracket(1, "[")
        for (playbackMethod in videoPlaybackMethod) {
            imp.value(playbackMethod)
        }
        imp.endBracket(1, 2, "]")
        val videoAPI = intArrayOf(7)
        imp.name("api").beginBracket(1, "[")
        for (api in videoAPI) {
            imp.value(api)
        }
        imp.endBracket(1, 2, "]")
        val companionTypes = intArrayOf(1, 2)
        imp.name("companiontype").beginBracket(1, "[")
        for (companionType in companionTypes) {
            imp.value(companionType)
        }
        imp.endBracket(1, 2, "]")
        val battr = intArrayOf(1, 3, 5, 8, 9, 13)
        imp.name("battr").beginBracket(1, "[")
        for (battr in battr) {
            imp.value(battr)
        }
        imp.endBracket(1, 2, "]")

        // companionad is an array holding one object, and it is written inside the still-open
        // video object.
        imp.name("companionad").beginBracket(1, "[").beginBracket(3, "{")
        imp.name("id").value("1")
        imp.writeIntFields("pos", 7, "vcm", 1)
        val apisInstream = intArrayOf(5, 6, 7)
        imp.name("api").beginBracket(1, "[")
        for (api in apisInstream) {
            imp.value(api)
        }
        imp.endBracket(1, 2, "]")
        val battrInstream = intArrayOf(1, 3, 5, 6, 8, 9)
        imp.name("battr").beginBracket(1, "[")
        for (battr in battrInstream) {
            imp.value(battr)
        }
        imp.endBracket(1, 2, "]")

        writeScreenSize(isPortrait, imp)
        imp.name("format").beginBracket(1, "[").beginBracket(3, "{")
        writeScreenSize(isPortrait, imp)
        imp.endBracket(3, 5, "}").endBracket(1, 2, "]")
        // Closes the companion object and the companionad array; the next line closes the video
        // object itself.
        imp.endBracket(3, 5, "}").endBracket(1, 2, "]")
        imp.endBracket(3, 5, "}")
    }

    /**
     * Adds an ext object to the request body after the base blocked lists. placementType is the
     * lower-cased format label, so a label such as Interstitial is sent as interstitial.
     * buyer_generated_request_data is always written, and it stays an empty object when signalData
     * is null.
     */
    override fun writeBlockedLists(body: JsonWriter) {
        super.writeBlockedLists(body)
        body.name("ext").beginBracket(3, "{")
        val placementType = request.format.label.lowercase()
        body.name("placementType").value(placementType)
        body.name("buyer_generated_request_data").beginBracket(3, "{")
        val signal = signalData
        if (signal != null) {
            body.name("data").value(signal)
        }
        body.endBracket(3, 5, "}")
        body.endBracket(3, 5, "}")
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        // Uses the stored consent string when there is one. Otherwise it sends "1" only when
        // hasConsent(33) returns true, and "0" when it returns false or null.
        val consentData = SdkSettings.consentSettings.consentString
            ?: if (SdkSettings.consentSettings.hasConsent(33) == true) "1" else "0"
        user.name("consent")
        user.value(consentData)
    }

    override fun getAdMarkupForBody(bid: BidResponse, body: String): String? {
        // The whole response body is used as markup, and the bid argument is ignored.
        return body
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        // The publisher object is always written. When publisherId is null it is left as an empty
        // object.
        app.name("publisher").beginBracket(3, "{")
        val publisherID = publisherId
        if (publisherID != null) {
            app.name("id").value(publisherID)
        }
        app.endBracket(3, 5, "}")
    }

    override fun writeBannerFormat(request: MediationBannerAdRequest, banner: JsonWriter) {
        super.writeBannerFormat(request, banner)
        // Adds api and battr arrays after the base banner fields. The battr list here is longer
        // than the ones written for the video imp.
        val api = intArrayOf(5, 6, 7)
        banner.name("api").beginBracket(1, "[")
        for (item in api) {
            banner.value(item)
        }
        banner.endBracket(1, 2, "]")
        val battr = intArrayOf(1, 2, 3, 5, 6, 8, 9, 13, 14, 17)
        banner.name("battr").beginBracket(1, "[")
        for (item in battr) {
            banner.value(item)
        }
        banner.endBracket(1, 2, "]")
    }

    companion object {
        /**
         * Copies the config's publisher id into PublisherIds first. If the id or the token is null
         * or empty, both are replaced as a pair, chosen by adapterId, and written back to
         * PublisherIds, the config id and the token parameter. For example, with an id set, no
         * token and adapterId 2, the configured id is dropped for the kidoz fallback id.
         */
        private fun buildEndpoint(config: SourceConfig): String {
            // Both the configured and the default URL are expected to already carry a query
            // string, because the parameters are appended with &.
            val url = config.getStrParameter("endpoint")
                ?: "https://p.kidoz.net/openrtb2/auction?src=casai"
            PublisherIds.publisherId = config.publisherId
            var publisherId: String? = PublisherIds.publisherId
            var token = config.getStrParameter("token")
            // Fall back to built-in credentials when the publisher id or token is missing
            if (publisherId.isNullOrEmpty() || token.isNullOrEmpty()) {
                if (config.adapterId == 2) {
                    publisherId = "YOUR_KIDOZ_PUBLISHER_ID"
                    token = "YOUR_KIDOZ_ACCESS_TOKEN"
                } else {
                    publisherId = "YOUR_PRADO_PUBLISHER_ID"
                    token = "YOUR_PRADO_ACCESS_TOKEN"
                }
                PublisherIds.publisherId = publisherId
                config.publisherId = publisherId
                config.setParameter("token", token)
            }
            // The id and the token are inserted as they are, without encoding.
            return "$url&publisher_id=$publisherId&access_token=$token"
        }
    }
}
