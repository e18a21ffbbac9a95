/*
 * Shared helpers for the Mintegral adapters: they map SDK error text to AdError values, pick the
 * placement id parameter for a request, and pass a watermark parameter to a handler as extra JSON.
 */
package com.velvovik.adapters.mintegral

import android.util.Log
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.debug
import com.cleversolutions.ads.AdError
import com.mbridge.msdk.out.BaseExtraInterfaceForHandler
import org.json.JSONObject

object MintegralUtils {
    /**
     * Known SDK messages are matched exactly first, then by substring; null becomes NO_FILL, and
     * unmatched text is kept as the message of a code 0 error.
     */
    fun toAdError(code: String?): AdError {
        if (code == null) return AdError.NO_FILL
        return when (code) {
            "EXCEPTION_UNIT_BIDDING_TYPE_ERROR" -> AdError(
                10,
                "AdUnit created with wrong Bidding type"
            )
            "EXCEPTION_FILTER_BY_PLACEMENTID_INCONSISTENT" -> AdError(
                10,
                "PlacementId is invalid"
            )
            "init error", "EXCEPTION_IV_RECALLNET_INVALIDATE" ->
                AdError.NOT_INITIALIZED
            "EXCEPTION_APP_NOT_FOUND" -> AdError(
                10,
                "The appId not registered"
            )
            "EXCEPTION_RETURN_EMPTY", "has no bid" -> AdError.NO_FILL
            // Ad format of the unit doesn't match request type.
            "EXCEPTION_UNIT_ADTYPE_ERROR" -> AdError(
                10,
                "The ad type of the unitID is invalid"
            )
            "EXCEPTION_SIGN_ERROR" -> AdError(
                10,
                "AppID and appKey do not match correctly"
            )
            "APP ALREADY INSTALLED" -> AdError(
                2,
                "App already installed"
            )
            // Placement / UnitId not found in the configured Mintegral app.
            "EXCEPTION_UNIT_NOT_FOUND",
            "unit not found app",
            "EXCEPTION_UNIT_NOT_FOUND_IN_APP" -> AdError(
                10,
                "The unitID not found for the App"
            )
            else -> {
                // Checks run in order and the substring tests are case-sensitive, so load no ad
                // for unit gives NO_FILL, while network exception matches in any case and gives
                // NO_CONNECTION.
                when {
                    // Messages reporting that no ad is available.
                    code.contains("no ads available can show") ||
                            code.contains("no ads available") ||
                            code.contains("no server ads available") ||
                            code.contains("no ads source") ||
                            code.contains("load no ad") -> AdError.NO_FILL
                    code.contains("Network error") ||
                            code.equals("network exception", true) -> AdError.NO_CONNECTION
                    else -> AdError(0, code)
                }
            }
        }
    }

    fun getPlacementId(request: MediationAdUnitRequest): String? {
        // The native-specific key is tried before the generic one, both prefixed with the format's
        // field; returns null when neither parameter is set.
        return request.getStrParameter(request.format.field + "_native_placement")
            ?: request.getStrParameter(request.format.field + "_placement")
    }

    fun applyWatermark(request: MediationAdUnitRequest, handler: BaseExtraInterfaceForHandler) {
        try {
            // A missing parameter leaves the handler untouched; otherwise the value is sent as
            // text under the watermark key.
            val value = request.getParameter("google_watermark") ?: return
            handler.setExtraInfo(JSONObject().put("watermark", value.toString()))
        } catch (e: Throwable) {
            request.debug("Failed to apply watermark ${Log.getStackTraceString(e)}", 5)
        }
    }
}
