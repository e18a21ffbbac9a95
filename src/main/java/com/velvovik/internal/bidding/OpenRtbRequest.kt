/*
 * Builds an OpenRTB 2.x bid request body as one JSON string and adds a version header to the HTTP
 * request. buildBidJson fixes the outer layout and the order of the top-level keys. It fills imp,
 * app, user, regs.ext and the blocked lists by calling open hooks that subclasses may override.
 * Nearly all values are read from the shared SdkSettings and CAS targeting state at the moment of
 * the call, so the body reflects the consent, device and network data current then. The imp hook
 * branches on the ad format into banner, native or video writers.
 */
package com.velvovik.internal.bidding

import android.os.Build
import android.util.Log
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.debug
import com.cleversolutions.ads.android.CAS
import com.velvovik.sdk.AdFormat
import okhttp3.Request
import java.util.Calendar
import java.util.Locale

/**
 * Base for bidders that use OpenRTB; openRtbVersion is the minor version, so a value of 5 sends
 * the header value 2.5.
 */
internal abstract class OpenRtbRequest(
    data: MediationUnitInfo,
    request: ContentAdRequest,
    endpoint: String,
    @JvmField
    val openRtbVersion: Int
) : BidSignalAd(data, request, endpoint) {

    /**
     * Returns true unless the consent tracking status equals 1. The device ifa and the advertising
     * id and generated id fallbacks for the user id depend on it.
     */
    open fun isAdTrackingEnabled(): Boolean {
        return SdkSettings.consentSettings.adTrackingStatus != 1
    }

    /**
     * Declared final so every subclass emits the same order: id, at, tmax, cur, optional test,
     * imp, app, user, regs, device, then the blocked lists. Each beginBracket must be closed by an
     * endBracket of the same kind before the enclosing object continues. The result is the
     * builder's text once the outer object is closed at the end.
     */
    final override fun buildBidJson(): String {
        val json = JsonWriter()

        json.beginBracket(3, "{")
        json.name("id").value(auctionId)
        json.name("at").value(1)
        json.name("tmax").value(4000)
        // cur is a one-element array, and USD matches the bidfloorcur written in writeImp.
        json.name("cur").beginBracket(1, "[")
        json.value("USD")
        json.endBracket(1, 2, "]")

        // test is written only in test mode; otherwise the key is left out rather than set to 0.
        if (SdkSettings.isTestMode) {
            json.name("test").value(1)
        }

        // imp always holds exactly one impression object, whose fields come from writeImp.
        json.name("imp").beginBracket(1, "[")
        json.beginBracket(3, "{")
        writeImp(json)
        json.endBracket(3, 5, "}").endBracket(1, 2, "]")

        json.name("app").beginBracket(3, "{")
        writeApp(json)
        json.endBracket(3, 5, "}")

        json.name("user").beginBracket(3, "{")
        writeUser(json)
        json.endBracket(3, 5, "}")

        json.name("regs").beginBracket(3, "{")
        // coppa has three states: null leaves the key out, otherwise it is written as 1 or 0.
        val appliesCOPPA = SdkSettings.consentSettings.isAppliesCOPPA
        if (appliesCOPPA != null) {
            json.name("coppa").value(if (appliesCOPPA) 1 else 0)
        }
        // Computed once and written twice, in regs and in regs.ext, so both places always agree.
        val gdprConsent = if (SdkSettings.consentSettings.isAppliesGDPR) 1 else 0
        json.name("gdpr").value(gdprConsent)

        val iabConsent = SdkSettings.iabConsent
        val gppString = iabConsent.gppString
        // gpp_sid is written only when a GPP string exists and the section id list is non-null and
        // non-empty, so an empty list never produces an empty array.
        if (gppString != null) {
            json.name("gpp").value(gppString)
            val gppSectionIds = iabConsent.gppSectionIds
            if (gppSectionIds != null && gppSectionIds.isNotEmpty()) {
                json.name("gpp_sid").beginBracket(1, "[")
                for (id in gppSectionIds) {
                    json.value(id)
                }
                json.endBracket(1, 2, "]")
            }
        }

        // The US privacy string is requested only when CCPA applies; when it ends up null,
        // us_privacy is left out of both regs and regs.ext.
        val usPrivacy =
            if (SdkSettings.consentSettings.isAppliesCCPA) SdkSettings.consentSettings.getUSPrivacyString() else null
        if (usPrivacy != null) {
            json.name("us_privacy").value(usPrivacy)
        }

        json.name("ext").beginBracket(3, "{")
        json.name("gdpr").value(gdprConsent)
        if (usPrivacy != null) {
            json.name("us_privacy").value(usPrivacy)
        }
        // Subclass hook for extra regs.ext fields. It runs after gdpr and us_privacy, inside the
        // still-open ext object.
        writeRegsExt(json)
        json.endBracket(3, 5, "}")

        json.endBracket(3, 5, "}")

        json.name("device").beginBracket(3, "{")
        // The same geo source is also written into user.geo by writeUser.
        json.name("geo").beginBracket(3, "{")
        SdkSettings.geoInfo.writeGeo(json)
        json.endBracket(3, 5, "}")

        json.name("ua").value(SdkSettings.deviceInfo.userAgent)
        json.name("dnt").value(0)
        val trackingState = SdkSettings.deviceInfo.trackingStatus
        // lmt is 0 only when the tracking status is exactly 3; every other value reports 1.
        json.name("lmt").value(if (trackingState == 3) 0 else 1)
        json.name("js").value(1)

        val ip = SdkSettings.deviceInfo.ipv4
        if (ip != null) {
            json.name("ip").value(ip)
        }
        val ipv6 = SdkSettings.deviceInfo.ipv6
        if (ipv6 != null) {
            json.name("ipv6").value(ipv6)
        }

        // The advertising id is sent as "ifa" only when ad tracking is enabled; writeUser applies the
        // same check to it.
        if (isAdTrackingEnabled()) {
            val advertisingId = SdkSettings.deviceInfo.advertisingId
            if (advertisingId != null) {
                json.name("ifa").value(advertisingId)
            }
        }
        json.name("devicetype").value(SdkSettings.deviceInfo.deviceType)

        json.name("make").value(Build.MANUFACTURER)
        json.name("model").value(Build.MODEL)
        json.name("os").value("Android")
        json.name("osv").value(Build.VERSION.RELEASE)
        json.name("language").value(Locale.getDefault().language)

        json.name("carrier").value(SdkSettings.deviceInfo.carrier)
        val carrierId = SdkSettings.deviceInfo.carrierId
        if (carrierId != null) {
            json.name("mccmnc").value(carrierId)
        }
        json.name("connectiontype").value(SdkSettings.network.connectionType())
        json.name("hwv").value(Build.DEVICE)

        // Size comes from the application's display metrics in pixels; pxratio is the density
        // scale factor and ppi the density in dpi.
        val metrics = SdkSettings.contextService.application.resources.displayMetrics
        json.name("w").value(metrics.widthPixels)
        json.name("h").value(metrics.heightPixels)
        json.name("pxratio").value(metrics.density)
        json.name("ppi").value(metrics.densityDpi)

        json.name("ext").beginBracket(3, "{")
        // The app set id fills both ifv and appsetid; without it, device.ext is written as an
        // empty object.
        val appSetId = SdkSettings.deviceInfo.appSetId
        if (appSetId != null) {
            json.name("ifv").value(appSetId)
            json.name("appsetid").value(appSetId)
            json.name("appsetidscope").value(SdkSettings.deviceInfo.appSetIdScope)
        }
        json.endBracket(3, 5, "}")

        json.endBracket(3, 5, "}")

        // The blocked lists are top-level keys, written after device and before the outer object
        // is closed.
        writeBlockedLists(json)
        return json.endBracket(3, 5, "}").builder.toString()
    }

    /**
     * Adds the version header on top of what the parent builder sets; openRtbVersion 6 gives
     * X-OpenRTB-Version: 2.6.
     */
    override fun newRequestBuilder(url: String): Request.Builder {
        return super.newRequestBuilder(url).addHeader("X-OpenRTB-Version", "2.$openRtbVersion")
    }

    /**
     * Each of bcat, badv and bapp is written only when its list is non-null; an empty but non-null
     * list still produces an empty array.
     */
    open fun writeBlockedLists(body: JsonWriter) {
        SdkSettings.deviceInfo.blockedCategories?.also { categories ->
            body.name("bcat").beginBracket(1, "[")
            for (name in categories) {
                body.value(name)
            }
            body.endBracket(1, 2, "]")
        }
        SdkSettings.deviceInfo.blockedAdvertisers?.also { advertisers ->
            body.name("badv").beginBracket(1, "[")
            for (name in advertisers) {
                body.value(name)
            }
            body.endBracket(1, 2, "]")
        }
        SdkSettings.deviceInfo.blockedApps?.also { apps ->
            body.name("bapp").beginBracket(1, "[")
            for (name in apps) {
                body.value(name)
            }
            body.endBracket(1, 2, "]")
        }
    }

    /**
     * bundle, privacypolicy and ver are always written; storeurl, name, keywords and cat only when
     * their sources are non-null.
     */
    open fun writeApp(app: JsonWriter) {
        val appContext = SdkSettings.contextService.application.applicationContext
        app.name("bundle").value(appContext.packageName)
        SdkSettings.deviceInfo.storeURL?.also {
            app.name("storeurl").value(it)
        }
        app.name("privacypolicy").value(1)

        SdkSettings.deviceInfo.appName?.also {
            app.name("name").value(it)
        }
        app.name("ver").value(SdkSettings.deviceInfo.appVer)
        // joinToString uses its default comma-and-space separator, so the keywords sport and news
        // become the single string "sport, news".
        CAS.targetingOptions.keywords?.also {
            app.name("keywords").value(it.joinToString())
        }
        val appcat = SdkSettings.deviceInfo.appcat
        if (appcat != null) {
            app.name("cat").beginBracket(1, "[")
            for (cat in appcat) {
                app.value(cat)
            }
            app.endBracket(1, 2, "]")
        }
    }

    open fun writeUser(user: JsonWriter) {
        val options = CAS.targetingOptions
        // The user id falls back in order: targeting user id, advertising id (only while ad
        // tracking is enabled), app set id, the generated id (only while ad tracking is enabled),
        // then the fallback id; it is omitted only when all of these are null.
        val userId = options.userID
            ?: (if (isAdTrackingEnabled()) SdkSettings.deviceInfo.advertisingId else null)
            ?: SdkSettings.deviceInfo.appSetId
            ?: (if (isAdTrackingEnabled()) SdkSettings.deviceInfo.generatedUserId else null)
            ?: SdkSettings.fallbackUserId

        if (userId != null) {
            user.name("id").value(userId)
        }
        // user.geo repeats the geo data already written into device.geo.
        user.name("geo").beginBracket(3, "{")
        SdkSettings.geoInfo.writeGeo(user)
        user.endBracket(3, 5, "}")

        // Only gender codes 1 and 2 are mapped; any other value leaves gender out.
        if (options.gender == 1) {
            user.name("gender").value("M")
        } else if (options.gender == 2) {
            user.name("gender").value("F")
        }

        // yob is the current calendar year minus the targeting age, so year Y and age 30 give Y -
        // 30. An age of 0 or below leaves yob out. Any throwable is logged and swallowed so the
        // rest of the request still builds.
        if (options.age > 0) {
            try {
                val year = Calendar.getInstance().get(Calendar.YEAR) - options.age
                user.name("yob").value(year)
            } catch (e: Throwable) {
                debug("Calculate User year of birth failed ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        }
    }

    /**
     * Writes the fields shared by all formats, then picks one of three branches. Ad view formats
     * get a banner object and NATIVE gets the native object. Every other format, including
     * REWARDED, falls through to writeVideoImp. id and tagid are left out when auctionId or unitId
     * is null.
     */
    open fun writeImp(imp: JsonWriter) {
        auctionId?.let {
            imp.name("id").value(it)
        }
        unitId?.let {
            imp.name("tagid").value(it)
        }
        imp.name("bidfloor").value(getBidFloor())
        imp.name("bidfloorcur").value("USD")
        // Writes two integer fields in one call; exp is 14400 seconds, four hours.
        imp.writeIntFields("secure", SdkSettings.deviceInfo.secureFlag, "exp", 14400)
        // rwdd is 1 only for REWARDED, which also takes the video branch below.
        val rewardedFlag = if (request.format == AdFormat.REWARDED) 1 else 0
        imp.name("rwdd").value(rewardedFlag)

        if (request.format.isAdView()) {
            imp.name("instl").value(0)
            imp.name("banner").beginBracket(3, "{")
            // The casts require the request object to match its format; a mismatched request
            // throws ClassCastException.
            writeBannerFormat(request as MediationBannerAdRequest, imp)
            imp.endBracket(3, 5, "}")
        } else if (request.format == AdFormat.NATIVE) {
            imp.name("instl").value(0)
            writeNativeFormat(request as MediationNativeAdRequest, imp)
        } else {
            writeVideoImp(imp)
        }
    }

    /**
     * Reached by every format that is neither an ad view nor native, so it always marks the
     * impression as interstitial with instl 1. The allowed duration runs from 5 to 61 seconds.
     */
    open fun writeVideoImp(imp: JsonWriter) {
        imp.name("instl").value(1)
        imp.name("video").beginBracket(3, "{")
        imp.name("mimes").beginBracket(1, "[")
        for (mime in arrayOf("video/mp4", "video/3gpp")) {
            imp.value(mime)
        }
        imp.endBracket(1, 2, "]")
        // Position 7: full screen, placement 5: interstitial
        imp.writeIntFields("pos", 7, "placement", 5)
        imp.writeIntFields("minduration", 5, "maxduration", 61)

        imp.name("linearity").value(1)
        // Non-skippable only for REWARDED when the raw tracking status is not 1. This reads the
        // consent status directly instead of calling isAdTrackingEnabled, so overriding that
        // method does not change this choice. Every other case allows skipping after 5 seconds.
        if (request.format == AdFormat.REWARDED &&
            SdkSettings.consentSettings.adTrackingStatus != 1
        ) {
            imp.name("skip").value(0)
        } else {
            imp.writeIntFields(
                "skip", 1,
                "skipafter", 5
            )
        }
        imp.endBracket(3, 5, "}")
    }

    /**
     * Called last inside regs.ext, so an override must leave its brackets balanced.
     */
    open fun writeRegsExt(regsExt: JsonWriter) {
        // Do nothing
    }

    /**
     * adSizeId values 0, 1 and 2 map to the fixed sizes 320x50, 728x90 and 300x250; any other id
     * uses the width and height of the request's adSize.
     */
    open fun writeBannerFormat(request: MediationBannerAdRequest, banner: JsonWriter) {
        when (request.adSizeId) {
            0 -> banner.writeIntFields("w", 320, "h", 50)
            1 -> banner.writeIntFields("w", 728, "h", 90)
            2 -> banner.writeIntFields("w", 300, "h", 250)
            else -> {
                banner.name("w").value(request.adSize.width)
                banner.name("h").value(request.adSize.height)
            }
        }
    }

    /**
     * The native markup request is passed as one prebuilt JSON string under the request key, not
     * as nested objects. The ver 1.2 written beside it matches the version inside that string.
     */
    open fun writeNativeFormat(request: MediationNativeAdRequest, imp: JsonWriter) {
        imp.name("native").beginBracket(3, "{")
        val request = "{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[{\"id\":1,\"title\":{\"len\":140}},{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}},{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}},{\"id\":4,\"data\":{\"type\":1,\"len\":25}},{\"id\":5,\"data\":{\"type\":2,\"len\":140}},{\"id\":6,\"data\":{\"type\":3}},{\"id\":7,\"data\":{\"type\":4}},{\"id\":8,\"data\":{\"type\":6}},{\"id\":9,\"data\":{\"type\":11,\"len\":25}},{\"id\":10,\"data\":{\"type\":12,\"len\":25}},{\"id\":11,\"video\":{\"mimes\":[\"video\\/mp4\"],\"minduration\":0,\"maxduration\":60,\"protocols\":[2,3]}}]}}"

        imp.name("request").value(request)
        imp.name("ver").value("1.2")
        imp.endBracket(3, 5, "}")
    }

    companion object {
        @JvmStatic
        fun isPortrait(): Boolean {
            val displayMetrics = SdkSettings.contextService.application.resources.displayMetrics
            return displayMetrics.widthPixels < displayMetrics.heightPixels
        }

        @JvmStatic
        fun writeScreenSize(portrait: Boolean, body: JsonWriter) {
            var shortSide = 768
            var longSide = 1024
            when (SdkSettings.deviceInfo.deviceType) {
                1, 4 -> {
                    shortSide = 320
                    longSide = 480
                }
            }
            if (portrait) {
                body.writeIntFields("w", shortSide, "h", longSide)
            } else {
                body.writeIntFields("w", longSide, "h", shortSide)
            }
        }
    }
}
