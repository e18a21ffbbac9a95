/*
 * Requests a bid with a flat JSON body and turns the JSON reply into the shared request's price
 * and markup. A successful signal fetch records the request timestamp before passing on to the
 * base class. buildBidJson writes that timestamp along with device, locale, network, geo and IAB
 * consent data read from SdkSettings. handleResponse parses only HTTP 200 replies: a priced bid
 * with markup sets the floor, the markup and a five-minute expiry, then finishes the load. Other
 * codes and parse errors report a failure on the request.
 */
package com.velvovik.internal.bidding.source

import android.os.Build
import com.velvovik.internal.logChunked
import com.velvovik.internal.noBidReason
import com.velvovik.internal.parseBidResponse
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.BidSignalAd
import com.velvovik.internal.mediation.SourceConfig
import com.velvovik.internal.content.AdFetchError
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.http.HttpRequests
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.debug
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import okhttp3.Response
import org.json.JSONObject
import org.json.JSONTokener
import java.net.HttpURLConnection
import java.util.Locale
import java.util.TimeZone

internal class MaticooBidding(
    data: MediationUnitInfo, request: ContentAdRequest, config: SourceConfig
) : BidSignalAd(
    data = data,
    request = request,
    endpoint = endpointOf(config)
) {
    /**
     * Stays 0 until onSignalAdSuccess copies request.timestamp, so a body built before then sends
     * 0.
     */
    @JvmField
    var timestamp: Long = 0

    override fun onSignalAdSuccess(signalData: String) {
        // Set before calling super, so the value is already in place when the base class
        // continues.
        timestamp = request.timestamp
        super.onSignalAdSuccess(signalData)
    }

    override fun buildBidJson(): String {
        val app = SdkSettings.contextService.application.applicationContext
        val dm = app.resources.displayMetrics

        val deviceInfo = SdkSettings.deviceInfo
        // Falls back to an empty string, so device_id and did are always present.
        val deviceID = deviceInfo.advertisingId ?: ""
        val body = JsonWriter().beginBracket(3, "{")
        body.name("adx_id").value("cas.ai")
        // unitId must parse as an Int, because toInt throws on any other text.
        body.name("placement_id").value(request.unitId.toInt())

        body.name("bid_floor").value(getBidFloor())
        signalData?.let {
            body.name("sdk_token").value(it)
        }
        body.name("timestamp").value(timestamp)
        body.name("device_id").value(deviceID)

        // Falls back from uid to fallbackId to the SDK-wide fallback, and the field is left out
        // only when all three are null. "appsid" below uses deviceInfo.generatedUserId alone, with no
        // fallback.
        val uid = deviceInfo.generatedUserId
            ?: deviceInfo.appSetId
            ?: SdkSettings.fallbackUserId
        uid?.let {
            body.name("uid").value(it)
        }
        body.name("device_type").value(deviceInfo.deviceType)

        Locale.getDefault().language?.let {
            body.name("language").value(it)
        }

        app.packageName?.let {
            body.name("bundle").value(it)
        }

        Build.MANUFACTURER?.let {
            body.name("make").value(it)
        }
        Build.MODEL?.let {
            body.name("model").value(it)
        }
        Build.VERSION.RELEASE?.let {
            body.name("osv").value(it)
        }
        body.name("width").value(dm.widthPixels)
        body.name("height").value(dm.heightPixels)

        body.name("contype").value(SdkSettings.network.connectionType())

        // A carrier of "--" is sent as an empty string; a null carrier leaves the field out.
        val carrier = if (deviceInfo.carrier == "--") ""
        else deviceInfo.carrier
        carrier?.let {
            body.name("carrier").value(it)
        }

        // IPv4 is preferred, and IPv6 is used only when IPv4 is null.
        val ipAddress = deviceInfo.ipv4 ?: deviceInfo.ipv6
        ipAddress?.let {
            body.name("ip").value(it)
        }

        SdkSettings.geoInfo.let {
            it.countryCode?.let {
                body.name("country").value(it)
            }
            it.city?.let {
                body.name("city").value(it)
            }
        }

        deviceInfo.userAgent?.let {
            body.name("ua").value(it)
        }

        body.name("os").value("android")
        // lat and lon are written together, and only when a targeting location is set.
        CAS.targetingOptions.location?.let {
            body.name("lat").value(it.latitude)
            body.name("lon").value(it.longitude)
        }

        // TCF
        body.name("tcf").beginBracket(3, "{")
        // The tcf object is always written. gdprApplies appears only as 1, never as 0, and each
        // CMP field is left out when it is 0 or null.
        if (SdkSettings.consentSettings.isAppliesGDPR) {
            body.name("gdprApplies").value(1)
        }
        val IABConsent = SdkSettings.iabConsent

        val sdkID = IABConsent.cmpSdkId
        if (sdkID != 0) {
            body.name("cmpSdkID").value(sdkID)
        }
        val sdkVersion = IABConsent.cmpSdkVersion
        if (sdkVersion != 0) {
            body.name("cmpSdkVersion").value(sdkVersion)
        }
        val policyVersionID = IABConsent.policyVersion
        if (policyVersionID != 0) {
            body.name("policyVersion").value(policyVersionID)
        }
        IABConsent.tcString?.let {
            body.name("tcString").value(it)
        }
        body.endBracket(3, 5, "}")

        // For headers
        body.name("did").value(deviceID)
        // The block below repeats device details under separate keys; did carries the same value
        // as device_id.
        Build.BRAND?.let {
            body.name("brand").value(it)
        }
        Build.DISPLAY?.let {
            body.name("build").value(it)
        }
        deviceInfo.appVer?.let {
            body.name("appv").value(it)
        }
        body.name("fit").value(SdkSettings.installTime)
        TimeZone.getDefault().id?.let {
            body.name("tz").value(it)
        }

        // Title-cases the manufacturer's first letter and appends the model, so manufacturer acme
        // and model X1 give "Acme X1".
        val hwv = StringBuilder()
            .append(Build.MANUFACTURER.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase() else it.toString()
            })
        hwv.append(' ').append(Build.MODEL)
        body.name("hwv").value(hwv.toString())

        request.adapter?.getSDKVersion()?.let {
            body.name("sdkv").value(it)
        }

        deviceInfo.generatedUserId?.let {
            body.name("appsid").value(it)
        }

        body.endBracket(3, 5, "}")

        // The caller receives the finished object as text.
        return body.builder.toString()
    }

    override fun handleResponse(response: Response) {
        // Any status other than 200 goes to the base handler.
        if (response.code != HttpURLConnection.HTTP_OK) {
            super.handleResponse(response)
        } else try {
            val body = HttpRequests.readBody(response)
            // A null or empty body counts as no fill rather than as a parse error.
            if (body.isNullOrEmpty()) {
                debug(this, "Bid Response with empty json body", 2)
                request.onFailure(AdError.NO_FILL)
                return
            }
            logChunked("Response", body)
            // The cast throws if the top-level value is not an object, and the catch reports that
            // as a parse failure.
            val json = JSONTokener(body).nextValue() as JSONObject
            // optInt returns 0 when code is missing or not numeric, so such a reply falls through
            // to the else branch.
            when (json.optInt("code")) {
                1 -> {
                    // getJSONObject throws when bid_result is absent, which ends in the catch.
                    val data = json.getJSONObject("bid_result")
                    val priceEncrypted = data.optDouble("ecpm", 0.0)
                    val requestID = data.optString("request_id")

                    val bid = BidResponse(
                        data = data,
                        priceEncrypted = priceEncrypted,
                        requestID = requestID
                    )
                    // Stored before validation, so it is kept even when the bid is rejected below.
                    bidResponse = bid
                    // Price is checked before markup, so a price of 0.0005 fails with 9 even when
                    // adm is present.
                    if (bid.price < 0.001) {
                        failBid(9)
                    } else if (bid.adm.isEmpty()) {
                        failBid(7)
                    } else {
                        request.floor = bid.price
                        request.bidResponse = bid.adm
                        // The loaded markup expires 300000 ms, or five minutes, after this moment.
                        expireTime = System.currentTimeMillis() + 300_000
                        request.finishLoad(this, null)
                    }
                }

                1001, 1002, 1003, 1004, 1005 -> {
                    // The msg text is passed as is and may be null when the reply has no msg.
                    val errorText = json.opt("msg")?.toString()
                    request.onFailure(AdError(10, errorText))
                }

                1006 -> { // NO_FILL
                    request.onFailure(AdError.NO_FILL)
                }

                else -> {
                    request.onFailure(AdError(0, json.opt("msg")?.toString()))
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable also routes a NumberFormatException or JSONException raised
            // during parsing into a request failure.
            request.onFailure(AdFetchError("Parse bid response failed", e))
        }
    }

    companion object {
        private fun endpointOf(config: SourceConfig): String {
            // The config's endpoint parameter overrides the built-in URL.
            return config.getStrParameter("endpoint") ?: "https://sdk-api.maticooads.com/bidding"
        }
    }
}
