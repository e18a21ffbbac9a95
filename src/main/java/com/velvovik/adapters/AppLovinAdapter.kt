/*
 * Connects the mediation core to the AppLovin SDK and creates a loader for each ad request.
 * initAds collects placement ids from configurations labelled "Core" into configuredUnitIds. That
 * set picks the "cas" or "max" mediation provider at start and decides which "Core" unit ids later
 * pass validateUnitId. The SDK instance is stored in MaxAdapterRegistry, which isInitialized and
 * onMuteAdSoundsChanged read. Requests labelled "Core" get the AppLovin loaders, other requests
 * get demand loaders or the base class default, and initialisation completes asynchronously in
 * onSdkInitialized.
 */
package com.velvovik.adapters

import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.velvovik.adapters.applovin.core.InternalSettings
import com.velvovik.adapters.applovin.core.MaxAdapterRegistry
import com.velvovik.adapters.applovin.demand.AppLovinDemandAppOpenLoader
import com.velvovik.adapters.applovin.demand.AppLovinDemandBannerLoader
import com.velvovik.adapters.applovin.demand.AppLovinDemandRewardedLoader
import com.velvovik.adapters.applovin.AppLovinBannerAd
import com.velvovik.adapters.applovin.AppLovinScreenAd
import com.velvovik.adapters.applovin.AppLovinNativeAdLoader
import com.velvovik.adapters.applovin.AppLovinRewardedAd
import com.velvovik.adapters.applovin.overridePackageName
import com.velvovik.mediation.debug
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

open class AppLovinAdapter : MediationAdapterBase(), AppLovinSdk.SdkInitializationListener {
    
    /**
     * Filled only in initAds and never cleared, so ids from earlier init calls remain, and every
     * "Core" load before initAds fails validation.
     */
    private val configuredUnitIds = HashSet<String>()

    /**
     * First native loader created for a "Core" request, reused while later requests name the same
     * unit id.
     */
    private var nativeLoader: AppLovinNativeAdLoader? = null

    override fun getSDKVersion(): String = AppLovinSdk.VERSION

    override fun getAdapterVersion(): String = "13.6.2.0"

    override fun getMinSDKVersion(): String = "13.6.2"

    override fun getActivityClass(): Class<*> {
        return AppLovinFullscreenActivity::class.java
    }

    override fun initAds(request: MediationInitAdRequest) {
        // Any app id whose length is not exactly 86, including an empty one, is rejected before
        // the SDK is touched.
        if (request.appID.length != 86) {
            request.onFailure(AdError(10, "App Id is empty or invalid"))
            return
        }
        // Only keys ending in "_id" or "_idmrec" with a non-null string value are collected; for
        // example "inter_id" and "banner_idmrec" add their values, while "inter_name" is skipped.
        for (config in request.configurations) {
            if (config.unitLabel.startsWith("Core")) {
                for (key in config.parameterKeys) {
                    if (key.endsWith("_id") || key.endsWith("_idmrec")) {
                        config.getStrParameter(key)?.let {
                            configuredUnitIds.add(it)
                        }
                    }
                }
            }
        }
        // An empty set means no "Core" placement was found, which selects the "cas" provider below
        // and error code 2 instead of 10 for the COPPA failure.
        val isBiddingConfiguration = configuredUnitIds.isEmpty()
        if (request.privacy.isAppliesCOPPA == true) {
            request.onFailure(
                AdError(
                    if (isBiddingConfiguration) 2 else 10,
                    "Blocked under COPPA restrictions"
                )
            )
            return
        }
        val context = contextService.context
        onUserPrivacyChanged(request.privacy)

        val sdk = AppLovinSdk.getInstance(context)
        // Preload is enabled only when "use_preload" equals 1, and a missing parameter counts as
        // 0.
        MaxAdapterRegistry.apply {
            this.sdk = sdk
            setInitialized(request.getIntParameter("use_preload", 0) == 1)
        }

        val settings = sdk.settings
        // The override applies only when non-empty and different from the real package name; test
        // requests pass it as an SDK extra parameter, others go through overridePackageName.
        request.getStrParameter("override_package")?.let {
            if (it.isNotEmpty() && context.applicationContext.packageName != it) {
                debug("Override AL App package name to $it", 3)
                if (request.isTestRequest) {
                    settings.setExtraParameter("package_name_override", it)
                } else {
                    overridePackageName(it)
                }
            }
        }
        // Without debug logs, SDK logging is switched off through extra parameters rather than
        // just leaving verbose logging off.
        if (request.isDebugLogsEnabled) {
            @Suppress("DEPRECATION")
            settings.setVerboseLogging(true)
        } else {
            settings.setExtraParameter("disable_all_logs", "true")
            settings.setExtraParameter("run_in_release_mode", "true")
        }
        CAS.targetingOptions.userID?.let {
            settings.setUserIdentifier(it)
        }
        settings.termsAndPrivacyPolicyFlowSettings.isEnabled = false
        settings.isMuted = CAS.settings.mutedAdSounds
        settings.setCreativeDebuggerEnabled(false)

        val configBuilder = AppLovinSdkInitializationConfiguration
            .builder(request.appID)
        // With no "Core" ids the SDK starts under "cas" with the adapter version as plugin
        // version; otherwise mediation settings are applied first and the collected ids are passed
        // in.
        if (isBiddingConfiguration) {
            configBuilder.setMediationProvider("cas")
                .setPluginVersion("13.6.2.0")
        } else {
            InternalSettings.applyMediationSettings()
            configBuilder.setMediationProvider("max")
                .setAdUnitIds(configuredUnitIds.toMutableList())
        }
        sdk.initialize(configBuilder.build(), this)
    }

    /**
     * Returns the unit id when it is 16 characters long and was collected in initAds; otherwise it
     * reports error 10 on the request and returns null, so callers return null without a loader.
     */
    private fun validateUnitId(request: MediationAdUnitRequest): String? {
        if (request.unitId.length != 16) {
            request.onFailure(
                AdError(
                    10,
                    "Placement ID '" + request.unitId + "' must be 16 chars long"
                )
            )
            return null
        }
        if (!configuredUnitIds.contains(request.unitId)) {
            request.onFailure(
                AdError(
                    10,
                    "Placement ID '" + request.unitId + "' is not configured"
                )
            )
            return null
        }
        return request.unitId
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        if (request.unitLabel.startsWith("Core")) {
            validateUnitId(request) ?: return null
            return AppLovinScreenAd(MaxAdFormat.INTERSTITIAL)
        } else {
            return AppLovinDemandAppOpenLoader()
        }
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        return if (request.unitLabel.startsWith("Core")) {
            validateUnitId(request)?.let {
                AppLovinRewardedAd()
            }
        } else AppLovinDemandRewardedLoader()
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        if (request.unitLabel.startsWith("Core")) {
            // A "Core" banner with adSizeId 3 is not validated and falls through to the base
            // class.
            if (request.adSizeId != 3) {
                return validateUnitId(request)?.let {
                    AppLovinBannerAd()
                }
            }
        } else {
            // Size ids 0 and 1 always get the demand loader; other sizes need an inline size of at
            // least 320 by 50, so an inline 300x250 request goes to the base class because 300 is
            // under 320.
            when (request.adSizeId) {
                0 -> return AppLovinDemandBannerLoader()
                1 -> return AppLovinDemandBannerLoader()
            }
            if (
                request.adSize.isInline &&
                request.adSize.width >= 320 &&
                request.adSize.height >= 50
            ) {
                return AppLovinDemandBannerLoader()
            }
        }
        return super.loadAd(request)
    }

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        return if (request.unitLabel.startsWith("Core")) {
            validateUnitId(request)?.let {
                AppLovinScreenAd(MaxAdFormat.APP_OPEN)
            }
        } else {
            AppLovinDemandAppOpenLoader()
        }
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        if (request.unitLabel.startsWith("Core")) {
            val unitId = validateUnitId(request) ?: return null
            // Only the first loader is cached: a request for the same unit id returns that
            // instance, while a different id gets a new loader that is not stored.
            nativeLoader.let {
                return if (it == null) {
                    AppLovinNativeAdLoader(request).apply {
                        this@AppLovinAdapter.nativeLoader = this
                    }
                } else if (it.unitId == unitId) {
                    return it
                } else {
                    AppLovinNativeAdLoader(request)
                }
            }
        } else {
            return super.loadAd(request)
        }
    }

    override fun isInitialized(): Boolean {
        return MaxAdapterRegistry.sdk?.isInitialized == true
    }

    override fun supportBidding(): Int {
        return 4199
    }

    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        // Only non-null values are forwarded, so an unknown consent or opt-out state leaves the
        // SDK's previous setting unchanged.
        privacy.hasConsent(5)?.let {
            AppLovinPrivacySettings.setHasUserConsent(it)
        }
        privacy.isOptOutSaleUS?.let {
            AppLovinPrivacySettings.setDoNotSell(it)
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        // Has no effect until initAds has stored the SDK in the registry.
        MaxAdapterRegistry.sdk?.settings?.isMuted = muted
    }

    /**
     * Mediation settings are applied again here, and the mediation debugger opens only when the
     * "OpenTestSuit" metadata equals "max"; success is then reported on initRequest.
     */
    override fun onSdkInitialized(config: AppLovinSdkConfiguration) {
        val sdk = AppLovinSdk.getInstance(initRequest.context)
        InternalSettings.applyMediationSettings()
        if (getMetaData("OpenTestSuit") == "max") {
            sdk.showMediationDebugger()
        }
        initRequest.onSuccess()
    }

}
