/*
 * Holds shared helpers for the InMobi adapter. They map SDK metadata and status codes into the
 * mediation model, build the extras map sent with each request, and check whether a WebView
 * provider is present. Each function is standalone and holds no state.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import android.os.Build
import android.webkit.WebView
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import java.util.HashMap

internal object InMobiUtils {

    fun reportBidSuccess(
        info: AdMetaInfo,
        ad: MediationAd?,
        request: MediationAdUnitRequest?
    ): Boolean {
        // Only a MediationAdBidRequest can be reported here. Any other request returns false
        // before the ad is touched.
        val bidRequest = request as? MediationAdBidRequest ?: return false
        (ad as? MediationAdBid)?.let {
            it.creativeId = info.creativeID
            it.costPerMille = info.bid
            it.revenuePrecision = 1
            bidRequest.onSuccess(it)
            return true
        }
        return false
    }

    fun toAdError(status: InMobiAdRequestStatus): AdError {
        // NO_FILL, NETWORK_UNREACHABLE and AD_NO_LONGER_AVAILABLE map to predefined errors. The
        // five listed statuses share code 10 with the SDK message. Any other status gets code 0
        // with the message.
        return when (status.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> AdError.NO_FILL
            InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE -> AdError.NO_CONNECTION
            InMobiAdRequestStatus.StatusCode.REQUEST_INVALID,
            InMobiAdRequestStatus.StatusCode.MISSING_REQUIRED_DEPENDENCIES,
            InMobiAdRequestStatus.StatusCode.MONETIZATION_DISABLED,
            InMobiAdRequestStatus.StatusCode.CALLED_FROM_WRONG_THREAD,
            InMobiAdRequestStatus.StatusCode.CONFIGURATION_ERROR ->
                AdError(10, status.message)
            InMobiAdRequestStatus.StatusCode.AD_NO_LONGER_AVAILABLE ->
                AdError.EXPIRED
            else -> AdError(0, status.message)
        }
    }

    fun buildRequestParams(request: MediationAdUnitRequest) = HashMap<String, String>().apply {
        // The value is "1" only when isAppliesCOPPA is exactly true. Both null and false give "0".
        put("coppa", if (request.privacy.isAppliesCOPPA == true) "1" else "0")
        // When a request parameter is absent, tp and tp-ver fall back to fixed defaults.
        put("tp", request.getStrParameter("cas_mediation") ?: "c_casai")
        put("tp-ver", request.getStrParameter("cas_mediation_sdk_ver") ?: CAS.getSDKVersion())
    }

    fun applyBidInfo(info: AdMetaInfo, ad: MediationAd, request: MediationAdUnitRequest) {
        // The creative id is always copied, even when no price is applied.
        ad.creativeId = info.creativeID
        val bid = info.bid
        // A zero or negative bid leaves the price and precision unchanged. For example, a bid of
        // 1.5 on a request without a bid response sets a CPM of 1.5 with precision 2.
        if (bid > 0.0) {
            ad.costPerMille = bid
            ad.revenuePrecision = if (request.bidResponse != null) 1 else 2
        }
    }

    fun isWebViewAvailable(context: Context): Boolean {
        return try {
            // API 26 and above use the public getCurrentWebViewPackage. Older versions fall back
            // to reflection on hidden framework classes.
            if (Build.VERSION.SDK_INT >= 26) {
                WebView.getCurrentWebViewPackage() != null
            } else {
                val factoryClass = Class.forName("android.webkit.WebViewFactory")
                if (factoryClass.getMethod("getLoadedPackageInfo").invoke(null) != null) {
                    return true
                }
                val serviceClass = Class.forName("android.webkit.WebViewUpdateService")
                val pkgNameStr = serviceClass.getMethod("getCurrentWebViewPackageName")
                    .invoke(null) as? String ?: return false
                // getPackageInfo throws when the package is not installed. The catch below turns
                // that into false.
                context.packageManager.getPackageInfo(pkgNameStr, 0)
                true
            }
        } catch (t: Throwable) {
            false
        }
    }
}
