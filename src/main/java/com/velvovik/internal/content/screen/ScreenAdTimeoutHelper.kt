/*
 * Watches activity resumes while a fullscreen ad is active and schedules a delayed show failure
 * when the app seems to have left the ad without a dismiss. onActivityResumed cancels any pending
 * job and stores the first foreign activity. On a later resume of yet another activity, it picks a
 * launcher single-task restart (reason 1) or a return to the ad's own activity (reason 2).
 * scheduleTimeout keeps a single job in the shared ScreenAdPresenter.pendingJob. handleTimeout
 * fails the ad only if the presenter still exists and is still the active screen ad.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.pm.ActivityInfo
import com.velvovik.internal.AppPackageUtils
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

internal object ScreenAdTimeoutHelper {

    fun scheduleTimeout(timeout: Int, reason: Int, presenter: ScreenAdPresenter) {
        if (SdkSettings.isDebugEnabled) {
            presenter.debug(
                "(D) Impression ad timeout #$reason " +
                        (if (timeout <= 0) "disabled by remote config" else "began $timeout ms"),
                2
            )
        }
        // A timeout of zero or less, such as a remote value of 0, is logged but never scheduled.
        if (timeout <= 0) return
        // Holding the presenter weakly lets it be collected during the delay, after which
        // handleTimeout does nothing.
        val ref = WeakReference(presenter)

        // Only one timeout is pending across all presenters, so a new one replaces the old.
        ScreenAdPresenter.pendingJob?.cancelJob()
        ScreenAdPresenter.pendingJob = CASHandler.post(timeout) {
            handleTimeout(ref, reason)
        }
    }

    fun handleTimeout(reference: WeakReference<ScreenAdPresenter>, reason: Int) {
        val presenter = reference.get() ?: return
        // A presenter that is no longer the active ad is skipped, so a stale timeout cannot fail a
        // newer show.
        if (presenter !== ScreenAdPresenter.activeScreenAd) return
        val currentAd = presenter.currentAd ?: return
        when (reason) {
            1 -> AdError(
                13,
                "Ad Activity destroyed due to launcher activity restart"
            )
            2 -> AdError(
                0,
                "Ad Activity was destroyed, but the dismiss callback was not triggered"
            )
            3 -> AdError(
                0,
                "An unhandled error occurred, please check the logs for details"
            )
            else -> null
        }?.let { presenter.onAdFailedToShow(currentAd, it) }
    }

    fun onActivityResumed(activity: Activity) {
        // Every resume cancels the pending timeout, so it fires only if no activity resumes within
        // the delay.
        ScreenAdPresenter.pendingJob?.cancelJob()
        ScreenAdPresenter.pendingJob = null

        val presenter = ScreenAdPresenter.activeScreenAd ?: return
        val impression = presenter.impression ?: return

        val activityClass = activity.javaClass
        val isSameActivity = activityClass == presenter.activityClass

        if (presenter.pendingActivityClass == null) {
            if (!isSameActivity) {
                // Store the first different activity reported after the ad shows
                presenter.pendingActivityClass = activityClass
            }
            return
        }

        // Resuming the stored pending activity again changes nothing.
        if (activityClass == presenter.pendingActivityClass) return
        var isLauncherRestart = false

        if ((presenter.request as FullscreenAdRequest)
                .unit?.label?.startsWith("Core") == true
        ) return

        if (SdkSettings.isLauncherCheckEnabled()) {
            val intent = activity.intent
            isLauncherRestart = intent != null
                    && intent.hasCategory("android.intent.category.LAUNCHER")
                    && AppPackageUtils.getActivityInfo(activity, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
        }

        if (isLauncherRestart) {
            presenter.debug("Launch single task ${activityClass.name}", 5)

            val isRewardAbuseBlocked = impression.services
                .config.isEnabled("no_reward_abuse_restart")
            if (isRewardAbuseBlocked) {
                presenter.debug("Block user reward for Restart Single task activity abuse", 5)
                // With flag 4 set, grantReward returns early for this impression.
                impression.markFlag(4)
            }
        } else {
            if (!isSameActivity) return
            val isEnabled = impression.services
                .config.isEnabled("screenad_break_osaa")
            if (!isEnabled) return
        }

        // If bit 0x10 of the impression flags is set, no timeout is scheduled.
        if ((impression.flags and 0x10) == 16) return
        // The delay is 1500 ms unless remote config gives another value.
        val delayMs = impression.services.config
            .getIntParameter("screenad_break_dfc", 1500)
        val timeoutType = if (isLauncherRestart) 1 else 2

        scheduleTimeout(delayMs, timeoutType, presenter)
    }
}
