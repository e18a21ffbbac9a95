/*
 * Builds an OpenRTB bid request for source id 1 on top of OpenRtbRequest, adding this network's
 * fields to the impression, user and app objects. The endpoint is the config's "endpoint"
 * parameter; if that is missing, a base address is joined with the "EndPointID" parameter. The
 * constructor stores the config's app id and account id and sets a mediation version parameter on
 * the request. Each write override calls its base writer first, except writeNativeFormat, which
 * writes the whole native object itself.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.mediation.SourceConfig
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.mediation.MediationSdkFactory
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.core.MediationNativeAdRequest

internal class VungleBidRequest(
    data: MediationUnitInfo,
    request: ContentAdRequest,
    config: SourceConfig
) : OpenRtbRequest(
    data,
    request,
    config.getStrParameter("endpoint")
        ?: ("https://rtb.ads.vungle.com/bid/t/" + (config.getStrParameter(
            "EndPointID"
        ) ?: "YOUR_ENDPOINT_ID")),
    5
) {
    val appId: String? = config.appId

    /**
     * Empty when AccountID is missing, which leaves the publisher object out of the app.
     */
    val publisherId: String = config.getStrParameter("AccountID").orEmpty()

    init {
        request.setParameter("cas_mediation_ver", "16.0.0")
    }

    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)

        imp.name("displaymanager").value("Vungle")

        imp.name("displaymanagerver").run {
            // The type 1 adapter is created, if it is not yet, so that its SDK version can be read.
            value(MediationSdkFactory.getNetwork(1).getAdapter(true).sdkVersion)
        }
        imp.name("ext").run {
            beginBracket(3, "{")
            name("vungle").run {
                beginBracket(3, "{")
                // The bid token is the collected signalData, nested in its own object inside the
                // impression ext.
                name("bid_token").value(signalData)
                endBracket(3, 5, "}")
            }
            endBracket(3, 5, "}")
        }

        // Ad view formats get an empty video object in addition to the base impression fields.
        if (request.format.isAdView()) {
            imp.name("video").run {
                beginBracket(3, "{")
                endBracket(3, 5, "}")
            }
        }
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)

        val consent = SdkSettings.consentSettings
        val applyGDPR = consent.isAppliesGDPR
        // The top-level consent string and the ext consent flag are written only when GDPR
        // applies; ext itself is always written, possibly empty.
        if (applyGDPR) {
            consent.consentString?.let { user.name("consent").value(it) }
        }
        user.name("ext").run {
            beginBracket(3, "{")
            if (applyGDPR) {
                // No flag is written when hasConsent gives null; otherwise true becomes "1" and
                // false becomes "0".
                consent.hasConsent(33)?.let {
                    name("consent").value(if (it) "1" else "0")
                }
            }
            endBracket(3, 5, "}")
        }
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        // Written after the base app fields and skipped when the config has no app id.
        appId?.let {
            app.name("id").value(it)
        }
        if (publisherId.isNotEmpty()) {
            app.name("publisher").run {
                beginBracket(3, "{")
                publisherId.let {
                    name("id").value(it)
                }
                SdkSettings.deviceInfo.appName?.let {
                    name("name").value(it)
                }
                endBracket(3, 5, "}")
            }
        }
    }

    override fun writeNativeFormat(request: MediationNativeAdRequest, imp: JsonWriter) {
        // The native request is sent as a fixed JSON string at version 1.2, followed by api and
        // battr, each a one-element array.
        imp.name("native").run {
            beginBracket(3, "{")
            name("request").value("{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[{\"id\":1,\"title\":{\"len\":140}},{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}},{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}},{\"id\":4,\"data\":{\"type\":1,\"len\":25}},{\"id\":5,\"data\":{\"type\":2,\"len\":140}},{\"id\":6,\"data\":{\"type\":3}},{\"id\":7,\"data\":{\"type\":4}},{\"id\":8,\"data\":{\"type\":6}},{\"id\":9,\"data\":{\"type\":11,\"len\":25}},{\"id\":10,\"data\":{\"type\":12,\"len\":25}},{\"id\":11,\"video\":{\"mimes\":[\"video\\/mp4\"],\"minduration\":0,\"maxduration\":60,\"protocols\":[2,3]}}]}}")
            name("ver").value("1.2")
            imp.run {
                intArrayOf(5).let { array ->
                    name("api")
                    beginBracket(1, "[")
                    array.forEach { value(it) }
                    endBracket(1, 2, "]")
                }
                intArrayOf(5).let { array ->
                    name("battr")
                    beginBracket(1, "[")
                    array.forEach { value(it) }
                    endBracket(1, 2, "]")
                }
            }
            endBracket(3, 5, "}")
        }
    }
}
