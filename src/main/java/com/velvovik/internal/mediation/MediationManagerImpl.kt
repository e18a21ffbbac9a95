/*
 * Implements the public mediation manager for one managerID. Interstitial and rewarded calls are
 * forwarded to two screen content objects that share one load event. enabledTypes is a bitmask:
 * setEnabled updates it and switches a screen's auto-load on or releases the screen. The manager
 * also reads and writes shared SDK settings and factory state. It routes unit events to per-format
 * handlers that are registered through setHandler and served by getData.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.screen.InterstitialAdContent
import com.velvovik.internal.content.screen.RewardedAdContent
import com.velvovik.internal.content.screen.ScreenAdPresenter
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.api.MediationInternalEventUnit
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

internal class MediationManagerImpl(
    override val managerID: String,
    var enabledTypes: Int
) : MediationManager, MediationInternalEvents {

    val interstitialScreen = InterstitialAdContent(null, managerID)

    val rewardedScreen: RewardedAdContent = RewardedAdContent(null, managerID)

    override val onAdLoadEvent = CASEvent<AdLoadCallback>()

    init {
        // Both screens report through the same event, so its listeners receive loads for
        // interstitial and rewarded ads alike.
        interstitialScreen.loadListeners = onAdLoadEvent
        rewardedScreen.loadListeners = onAdLoadEvent
    }

    override fun isEnabled(type: AdType): Boolean {
        // Returns true only when every bit of the type's flag is set.
        type.toFlag().let { flag -> return enabledTypes and flag == flag }
    }

    override fun setEnabled(type: AdType, enabled: Boolean) {
        val flag = type.toFlag()
        enabledTypes = if (enabled) {
            enabledTypes or flag
        } else {
            // With enabledTypes 6, disabling flag 2 leaves 4.
            enabledTypes and flag.inv()
        }
        // A flag with bit 2 affects the interstitial screen: enabling turns auto-load on unless
        // loadingMode is 5, and disabling releases the screen.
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
        return ScreenAdPresenter.activeScreenAd != null
    }

    override fun loadInterstitial() {
        interstitialScreen.load(null, 0)
    }

    override fun loadRewardedAd() {
        rewardedScreen.load(null, 0)
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        // The callback is replaced on each call, so only the last one passed receives events.
        interstitialScreen.callback = callback
        interstitialScreen.showWithActivity(activity, false)
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        rewardedScreen.callback = callback
        rewardedScreen.showWithActivity(activity, false)
    }

    override fun disableAppReturnAds() {
        // Ads on app return are handled only through the interstitial screen.
        interstitialScreen.setAutoShowEnabled(false)
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        interstitialScreen.let { screen ->
            screen.callback = callback
            screen.setAutoShowEnabled(true)
        }
    }

    override fun skipNextAppReturnAds() {
        // The skip flag is set on the shared screen registry, not on this manager.
        SdkSettings.screenRegistry.let { registry ->
            registry.skipNext = true
            registry.debug("The next ad will be skip", Log.DEBUG)
        }
    }

    override fun isDemoAdMode(): Boolean {
        return SdkSettings.isTestMode
    }

    override fun getLastPageAdContent(): LastPageAdContent? {
        return MainAdFactory.lastPageAdContent
    }

    override fun setLastPageAdContent(content: LastPageAdContent?) {
        // Content with an empty destination URL is logged and clears any stored content, because
        // takeIf yields null; passing null also clears it.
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

    /** The test suite's unit lists by format; the units report to [unitEvents]. */
    private val unitHandlers = ConcurrentHashMap<AdFormat, WeakReference<MediationInternalEvents.Handler>>()

    private val unitEvents = MediationInternalEvents.Handler { unit, event ->
        val format = (unit as? MediationAdUnitWrapper)?.request?.format
        if (format != null) unitHandlers[format]?.get()?.onEvent(unit, event)
    }

    private fun formatOf(adType: AdType, size: AdSize?): AdFormat? =
        if (adType == AdType.Banner && size == AdSize.MEDIUM_RECTANGLE) AdFormat.MEDIUM_RECTANGLE
        else AdFormat.values().firstOrNull { it.bit == adType.toFlag() }

    /** The units of the type's loader in this manager's configuration: the auction's or the waterfall's. */
    override fun getData(adType: AdType, bidding: Boolean, size: AdSize?): List<MediationInternalEventUnit>? {
        val format = formatOf(adType, size) ?: return null
        // Returns null when there is no adapter for this managerID or no loader for the format.
        // The returned lists are snapshots taken with toList.
        val loader = MainAdFactory.findAdapter(managerID)?.loaders?.get(format.value) ?: return null
        return if (bidding) loader.bidding.units.toList() else loader.waterfall.units.toList()
    }

    /** Unit changes of the format reach the handler (MediationLoader.sendUnitEvent); null stops them. */
    override fun setHandler(handler: MediationInternalEvents.Handler?, adType: AdType, size: AdSize?) {
        val format = formatOf(adType, size) ?: return
        // The handler is held only weakly, so the caller must keep its own reference for events to
        // keep arriving.
        if (handler == null) unitHandlers.remove(format) else unitHandlers[format] = WeakReference(handler)
        // Each call installs this manager's unitEvents as the global event handler, so the last
        // manager to call receives the unit events.
        MediationAdUnitWrapper.eventHandlerRef = WeakReference(unitEvents)
    }
}
