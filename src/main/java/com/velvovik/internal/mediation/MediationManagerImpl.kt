package com.velvovik.internal.mediation

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.screen.FullscreenAdContent
import com.velvovik.internal.content.screen.InterstitialAdContent
import com.velvovik.internal.content.screen.ScreenAdPresenter
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

internal class MediationManagerImpl(
    override val managerID: String,
    var enabledTypes: Int
) : MediationManager {

    val interstitialScreen = InterstitialAdContent(null, managerID)

    val rewardedScreen: FullscreenAdContent = FullscreenAdContent(null, managerID)

    override val onAdLoadEvent = CASEvent<AdLoadCallback>()

    init {
        // Both screens report load results through the same event of this manager.
        interstitialScreen.loadListeners = onAdLoadEvent
        rewardedScreen.loadListeners = onAdLoadEvent
    }

    override fun isEnabled(type: AdType): Boolean {
        // The check needs every bit of the type's flag to be set in enabledTypes.
        type.toFlag().let { flag -> return enabledTypes and flag == flag }
    }

    override fun setEnabled(type: AdType, enabled: Boolean) {
        val flag = type.toFlag()
        enabledTypes = if (enabled) {
            enabledTypes or flag
        } else {
            enabledTypes and flag.inv()
        }
        // Flag bit 2 is interstitial and bit 4 is rewarded; enabling turns on auto load unless the
        // loading mode is 5, and disabling releases the loaded content.
        if (flag and 2 == 2) {
            if (enabled) {
                interstitialScreen.setAutoLoadEnabled(
                    CAS.settings.loadingMode != 5
                )
            } else {
                interstitialScreen.release()
            }
        }
        if (flag and 4 == 4) {
            if (enabled) {
                rewardedScreen.setAutoLoadEnabled(
                    CAS.settings.loadingMode != 5
                )
            } else {
                rewardedScreen.release()
            }
        }
    }

    override fun isInterstitialReady(): Boolean {
        return interstitialScreen.isReadyToShow()
    }

    override fun isRewardedAdReady(): Boolean {
        return rewardedScreen.isReadyToShow()
    }

    override fun isFullscreenAdVisible(): Boolean {
        // Any active fullscreen ad counts, including ones from other managers, because the
        // presenter is shared.
        return ScreenAdPresenter.activeScreenAd != null
    }

    override fun loadInterstitial() {
        interstitialScreen.load(null, 0)
    }

    override fun loadRewardedAd() {
        rewardedScreen.load(null, 0)
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        interstitialScreen.callback = callback
        interstitialScreen.showWithActivity(activity, false)
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        rewardedScreen.callback = callback
        rewardedScreen.showWithActivity(activity, false)
    }

    override fun disableAppReturnAds() {
        interstitialScreen.setAutoShowEnabled(false)
    }

    /**
     * The callback is set before auto show is turned on so a return ad shown right away already
     * has it.
     */
    override fun enableAppReturnAds(callback: AdCallback) {
        interstitialScreen.let { screen ->
            screen.callback = callback
            screen.setAutoShowEnabled(true)
        }
    }

    override fun skipNextAppReturnAds() {
        SdkSettings.screenRegistry.let { debugLog ->
            debugLog.skipNext = true
            debugLog.debug("The next ad will be skip", Log.DEBUG)
        }
    }

    override fun isDemoAdMode(): Boolean {
        return SdkSettings.isTestMode
    }

    override fun getLastPageAdContent(): LastPageAdContent? {
        return MainAdFactory.lastPageAdContent
    }

    override fun setLastPageAdContent(content: LastPageAdContent?) {
        // Content with an empty destination URL is rejected and the stored value becomes null;
        // passing null clears the content.
        MainAdFactory.lastPageAdContent = content.takeIf {
            if (it != null && it.destinationURL.isEmpty()) {
                SdkSettings.debug(
                    "Last Page Ad should always have a non-empty destination URL." +
                            " Please fill ad fields and try again to apply the content.",
                    Log.ERROR
                )
                return@takeIf false
            }
            true
        }
    }
}
