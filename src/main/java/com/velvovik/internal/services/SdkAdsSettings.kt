/*
 * Each setting lives in its own volatile field, so a read on any thread sees the latest write.
 * Setters store values as given, with no range checks, and only the muting setter does more than
 * store.
 */
package com.velvovik.internal.services

import com.velvovik.internal.mediation.MediationSdkFactory
import com.cleversolutions.ads.AdsSettings

/** CAS.settings: the app's global settings; a change of muting reaches every adapter. */
internal class SdkAdsSettings : AdsSettings {

    @Volatile
    private var debugMode = false

    @Volatile
    private var muted = false

    /**
     * The default loading mode is 2; the banner refresh below defaults to 30 seconds.
     */
    @Volatile
    private var loadingMode = 2

    @Volatile
    private var bannerRefresh = 30

    @Volatile
    private var interstitialInterval = 0

    @Volatile
    private var allowInterstitial = false

    /**
     * Empty until the app sets test devices.
     */
    @Volatile
    private var testDevices: Set<String> = emptySet()

    override fun getDebugMode(): Boolean = debugMode

    override fun setDebugMode(enabled: Boolean) {
        debugMode = enabled
    }

    override fun getMutedAdSounds(): Boolean = muted

    override fun setMutedAdSounds(muted: Boolean) {
        // Returning when the value is unchanged means adapters are told only on a real change:
        // setting true twice calls setMuteSoundsAsync once.
        if (this.muted == muted) return
        this.muted = muted
        MediationSdkFactory.setMuteSoundsAsync(muted)
    }

    override fun getLoadingMode(): Int = loadingMode

    override fun setLoadingMode(mode: Int) {
        loadingMode = mode
    }

    override fun getBannerRefreshInterval(): Int = bannerRefresh

    override fun setBannerRefreshInterval(seconds: Int) {
        bannerRefresh = seconds
    }

    override fun getInterstitialInterval(): Int = interstitialInterval

    override fun setInterstitialInterval(seconds: Int) {
        interstitialInterval = seconds
    }

    override fun getAllowInterstitialAdsWhenVideoCostAreLower(): Boolean = allowInterstitial

    override fun setAllowInterstitialAdsWhenVideoCostAreLower(allow: Boolean) {
        allowInterstitial = allow
    }

    override fun getTestDeviceIDs(): Set<String> = testDevices

    override fun setTestDeviceIDs(ids: Set<String>) {
        // Copies into a new HashSet, so later changes to the caller's set do not alter the stored
        // one.
        testDevices = HashSet(ids)
    }
}
