/*
 * Connects the Start.io SDK, through StartAppSDK, to the mediation base class. initAds maps CAS
 * targeting into SDKAdPreferences, enables mediation mode and starts the SDK with this Runnable as
 * callback. It then applies privacy, and run() completes initRequest. Load methods return loaders
 * without further checks here, and privacy flags are written as boolean extras through the SDK's
 * extras editor.
 */
package com.velvovik.adapters

import android.util.Log

import com.velvovik.adapters.startio.BannerAdLoader
import com.velvovik.adapters.startio.FullscreenAdLoader
import com.velvovik.adapters.startio.NativeAdLoader
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.android.CAS
import com.startapp.sdk.ads.interstitials.OverlayActivity
import com.startapp.sdk.adsbase.SDKAdPreferences
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

class StartIOAdapter : MediationAdapterBase(), Runnable {

    override fun getSDKVersion(): String = StartAppSDK.getVersion()
    override fun getAdapterVersion(): String = "5.2.3.1"
    override fun getMinSDKVersion(): String = "5.2.3"
    override fun getActivityClass(): Class<*> = OverlayActivity::class.java

    override fun initAds(request: MediationInitAdRequest) {
        val appID = request.requireAppID() ?: return
        val context = contextService.context

        val targetingOptions = CAS.targetingOptions
        val sdkAdPreferences = SDKAdPreferences()
        // An age of 0 is not passed; gender 1 maps to MALE and 2 to FEMALE, and any other value
        // leaves gender unset.
        if (targetingOptions.age != 0)
            sdkAdPreferences.setAge(targetingOptions.age)
        if (targetingOptions.gender == 1)
            sdkAdPreferences.setGender(SDKAdPreferences.Gender.MALE)
        else if (targetingOptions.gender == 2)
            sdkAdPreferences.setGender(SDKAdPreferences.Gender.FEMALE)

        // Mediation mode is enabled ahead of the init chain, using this adapter's version.
        StartAppSDK.enableMediationMode(context, "CAS", adapterVersion)
        StartAppSDK
            .initParams(context, appID)
            .setSdkAdPrefs(sdkAdPreferences)
            .setCallback(this)
            .init()
        // Test ads are only ever switched on here, after init is called; a non-test request does
        // not turn them off.
        if (request.isTestRequest)
            StartAppSDK.setTestAdsEnabled(true)

        // Privacy extras are written after the init call, using the same context.
        onUserPrivacyChanged(request.privacy)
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

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader {
        // Interstitial and rewarded share FullscreenAdLoader and differ only in the AdMode passed.
        return FullscreenAdLoader(request, StartAppAd.AdMode.AUTOMATIC)
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader {
        return FullscreenAdLoader(request, StartAppAd.AdMode.REWARDED_VIDEO)
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader {
        return NativeAdLoader(request)
    }

    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        // Any Throwable while editing extras is swallowed, and it is logged only when CAS debug
        // mode is on.
        try {
            val editor = StartAppSDK.getExtras(contextService.context).edit()
            // Each flag is written only when known; for a null value no key is put.
            privacy.hasConsent(7)?.let {
                editor.putBoolean("medPas", it)
            }
            privacy.isOptOutSaleUS()?.let {
                editor.putBoolean("medCCPA", it)
            }
            privacy.isAppliesCOPPA()?.let {
                editor.putBoolean("medAgeRestrict", it)
            }
            // All collected changes are applied together at the end.
            editor.apply()
        } catch (e: Throwable) {
            if (CAS.settings.debugMode) {
                Log.d("CAS.AI", "$logTag: onUserPrivacyChanged: ${Log.getStackTraceString(e)}")
            }
        }
    }

    // Called by the SDK when initialization completes
    override fun run() {
        // A Runnable callback carries no status, so success is reported unconditionally.
        initRequest.onSuccess()
    }
}
