/*
 * Connects the HyprMX SDK to the mediation base class. initAds checks the OS level, pushes privacy
 * and mediation details into HyprMX and starts initialization. HyprMX then reports back through
 * onInitialized, which completes initRequest. Interstitial and rewarded loads look up the HyprMX
 * placement by the request's unit id and hand a matching one to a PlacementAdLoader, while banners
 * at least 50 high get a BannerAdLoader. Privacy becomes a HyprMX consent status and
 * age-restriction flag, applied before initialization and again after it succeeds.
 */
package com.velvovik.adapters

import android.os.Build

import com.velvovik.adapters.hyprmx.BannerAdLoader
import com.velvovik.adapters.hyprmx.PlacementAdLoader
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMX
import com.hyprmx.android.sdk.core.HyprMXIf
import com.hyprmx.android.sdk.core.HyprMXState
import com.hyprmx.android.sdk.core.InitResult
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementType
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties

class HyprMXAdapter : MediationAdapterBase(), HyprMXIf.HyprMXInitializationListener {

    // Consent is given only when ads consent is granted and the US sale opt-out is not set
    private fun getConsentStatus(privacy: MediationUserPrivacy): ConsentStatus {
        // Both values are nullable, giving three outcomes: any opt-out of true gives DECLINED even
        // with consent true, consent false gives DECLINED, and consent null with opt-out false or
        // null gives UNKNOWN.
        val consent = privacy.hasConsent(16)
        val doNotSell = privacy.isOptOutSaleUS()
        return if (doNotSell != true && consent == true)
            ConsentStatus.CONSENT_GIVEN
        else if (doNotSell == true || consent == false)
            ConsentStatus.CONSENT_DECLINED
        else ConsentStatus.CONSENT_STATUS_UNKNOWN
    }

    /**
     * Reports invalid or mismatched placements to the request itself and returns null, so callers
     * only return null without reporting again.
     */
    private fun findPlacement(
        request: MediationAdUnitRequest,
        type: PlacementType
    ): Placement? {
        val placement = HyprMX.getPlacement(request.unitId)
        // INVALID is checked first, so an unusable unit id gets code 0 rather than the
        // type-mismatch code 10.
        val error: AdError = if (placement.getType() == PlacementType.INVALID) {
            AdError(0, "Placement is invalid")
        } else if (placement.getType() != type) {
            AdError(10, "Placement type is not match")
        } else return placement
        request.onFailure(error)
        return null
    }

    override fun getSDKVersion(): String = getConstValue(HyprMXProperties::class.java, "version")
    override fun getAdapterVersion(): String = "6.4.3.0"
    override fun getMinSDKVersion(): String = "6.4.3"
    override fun getActivityClass(): Class<*> = HyprMXRequiredInformationActivity::class.java
    /**
     * A missing session token is reported as success with an empty string, not as a failure.
     */
    override fun collectSignals(request: MediationAdSignalRequest) {
        val token = HyprMX.sessionToken()
        request.onSuccess(token ?: "")
    }

    override fun initAds(request: MediationInitAdRequest) {
        // When requireAppID yields null, initialization stops here with no HyprMX calls.
        val appId = request.requireAppID() ?: return

        // Devices below API 28 fail before any HyprMX setup runs.
        if (Build.VERSION.SDK_INT < 28) {
            request.onFailure(
                AdError(
                    2,
                    "HyprMX requires Android OS version API 28 or newer"
                )
            )
            return
        }
        val context = contextService.context

        HyprMXLog.enableDebugLogs(request.isDebugLogsEnabled)
        // Privacy is applied before HyprMX.initialize, so the SDK starts with the current consent
        // and age flags.
        onUserPrivacyChanged(request.privacy)
        // Each value falls back when its parameter is absent: "cas_ai", the CAS SDK version, and
        // this adapter's own version.
        HyprMX.setMediationProvider(
            request.getStrParameter("cas_mediation") ?: "cas_ai",
            request.getStrParameter("cas_mediation_sdk_ver") ?: CAS.getSDKVersion(),
            request.getStrParameter("cas_mediation_ver") ?: adapterVersion
        )
        // Passing this as the listener routes the result to onInitialized.
        HyprMX.initialize(context, appId, this)
    }

    override fun isInitialized(): Boolean =
        HyprMX.getInitializationState() == HyprMXState.INITIALIZATION_COMPLETE

    override fun onInitialized(result: InitResult) {
        if (result.isSuccess) {
            // Privacy is pushed again after success, so the initialized SDK gets the consent
            // status and age flag once more.
            onUserPrivacyChanged(initRequest.privacy)
            initRequest.onSuccess()
        } else {
            initRequest.onFailure(AdError(0, result.message))
        }
    }

    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        HyprMX.setConsentStatus(getConsentStatus(privacy))
        // The age flag is sent only when known; for null no call is made.
        privacy.isAppliesCOPPA()?.let {
            HyprMX.setAgeRestrictedUser(it)
        }
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        // Banners under 50 high go to the base implementation; others get a BannerAdLoader built
        // without the request.
        return if (request.adSize.height < 50) {
            super.loadAd(request)
        } else {
            BannerAdLoader()
        }
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        // Requires an INTERSTITIAL placement; for example, a rewarded unit id here fails with code
        // 10 and returns null.
        val placement = findPlacement(request, PlacementType.INTERSTITIAL) ?: return null
        return PlacementAdLoader(placement, request)
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        // Same lookup as interstitial, but the placement must be of REWARDED type.
        val placement = findPlacement(request, PlacementType.REWARDED) ?: return null
        return PlacementAdLoader(placement, request)
    }
}
