package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.MediationExtras
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.atomic.AtomicBoolean

/** The rewarded ad of a manager, which may load an interstitial ad when no rewarded ad fills. */
internal class RewardedAdContent(
    context: Context?,
    casId: String
) : ScreenAdPresenter(context, casId, AdFormat.REWARDED) {

    /**
     * Set when the user earns the reward and taken in onAdClosed.
     */
    val rewardEarned = AtomicBoolean(false)
    /**
     * Null means no remote value; CAS.settings then decides whether to fall back to Interstitial.
     */
    var extraFillEnabled: Boolean? = null
    var rewardListener: OnRewardEarnedListener? = null

    // Value of the current AdFormat, or 7 while an Interstitial ad is loaded in place of this one.
    var fallbackStep = 2

    /**
     * Only records the reward; it is granted when the ad closes.
     */
    override fun onUserEarnedReward(ad: MediationAd) {
        rewardEarned.set(true)
    }

    /**
     * Rewarded ads never wait for a min interval.
     */
    override fun getRequiredInterval(): Int = 0

    /**
     * Falls back to Interstitial at most once: fallbackStep becomes 7 before the retry, so a
     * second failure goes to super. Error code 9 never triggers the fallback.
     */
    override fun onLoadFailed(error: AdError) {
        // Only the first failure of a Rewarded load can fall back, and only when extra fill is
        // allowed.
        if (fallbackStep == 2
            && error.code != 9
            && (extraFillEnabled ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower)
        ) {
            debug("Try load Interstitial Ad for Rewarded", 4)
            fallbackStep = 7
            // A null context keeps the presenter's current context.
            fallbackToInterstitial(null, loadListeners)
        } else {
            super.onLoadFailed(error)
        }
    }

    override fun onAdClosed(ad: MediationAd) {
        // Without an impression the ad closes with no reward. The earned flag is taken, so it does
        // not carry over to the next ad.
        impression?.also { impression ->
            if (rewardEarned.getAndSet(false) || fallbackStep == 1) {
                // While fallbackStep is 1 the reward is granted on close even without an earned
                // event.
                grantReward(impression, ad)
            } else {
                // With no extras or logs the remote check fails and no reward is granted.
                val remoteConfig = (ad.extras as? MediationExtras)?.source?.settings()

                // A missing parameter reads as 0, so only an explicit 1 grants the reward.
                if (remoteConfig?.getIntParameter("always_reward_user", 0) == 1) {
                    if (isDebugLogEnabled(3)) {
                        debug(
                            debugLevel = 3,
                            message = "${ad.sourceName}: Remote config allows rewarding the user"
                        )
                    }
                    grantReward(impression, ad)
                }
            }
        }
        // Reached whether or not a reward was granted.
        super.onAdClosed(ad)
    }

    /**
     * Grants at most once per impression: rewardEarned and the remote setting can both lead here,
     * and markFlag stops the second grant.
     */
    fun grantReward(impression: AdImpression, ad: MediationAd) {
        // Flag 4 is already set when the reward was granted or blocked
        if (impression.markFlag(4)) return
        if (isDebugLogEnabled(2)) {
            debug(
                debugLevel = 2,
                message = ad.sourceName + ": User Earned Reward"
            )
        }

        // When no task is created, no event is sent, but the listener and callback still run.
        impression.services.events.createTask(5)?.let {
            it.attach(impression, null)
            CASHandler.work(it)
        }

        // Listener errors are logged so onAdClosed still reaches super.
        try {
            rewardListener?.onUserEarnedReward(impression)
            // Runs after the listener in the same try, so a throwing listener also skips
            // onComplete.
            callback?.onComplete()
        } catch (e: Throwable) {
            debug("On User earned reward " + Log.getStackTraceString(e), 6)
        }
    }

    override fun prepareLoader(mainAdapter: MainAdAdapter) {
        super.prepareLoader(mainAdapter)
        // An adapter that is not initialized keeps the earlier extraFillEnabled.
        if (!mainAdapter.isInitialized()) return

        // Only a remote value overrides extraFillEnabled; while null, CAS.settings decides.
        mainAdapter.config.getBoolParameter("rewarded_extra_fill")
            ?.let {
                extraFillEnabled = it
                debug(
                    "Extra fill interstitial ad enabled = $it " +
                            "by remote configuration",
                    3
                )
            }
    }

    /**
     * Loads an Interstitial ad in place of this Rewarded one; its result reaches the given load
     * listeners. The load is posted directly, because this runs inside the failure callback where
     * load() is refused.
     */
    fun fallbackToInterstitial(context: Context?, listeners: CASEvent<AdLoadCallback>?) {
        if (context != null) this.context = context
        loadListeners = listeners
        loadMode = 3
        CASHandler.post { startLoading(AdFormat.INTERSTITIAL) }
    }

    override fun setFormat(format: AdFormat) {
        // While fallbackStep is 1 or 7 the format is pinned regardless of the argument; afterwards
        // fallbackStep tracks the applied format's value.
        val actualFormat = when (fallbackStep) {
            1 -> AdFormat.REWARDED
            7 -> AdFormat.INTERSTITIAL
            else -> format
        }
        fallbackStep = actualFormat.value

        super.setFormat(actualFormat)
    }

    override fun notifyError(e: AdError?) {
        if (fallbackStep == 1) {
            // The format is switched only for this report and restored right after.
            // Report the error as an Interstitial ad
            request.format = AdFormat.INTERSTITIAL
            this.request.notifyLoadFailure(this, e)

            // Set back to REWARDED whatever format was set before the report.
            request.format = AdFormat.REWARDED
        } else {
            request.notifyLoadFailure(this, e)
        }
    }

    override fun resetAd(smoothHide: Boolean) {
        // The presenter is reset first, then the listener is dropped.
        super.resetAd(smoothHide)
        // Cleared so the next ad does not call a previous listener.
        rewardListener = null
    }
}
