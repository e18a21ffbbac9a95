package com.velvovik.internal.content.screen

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * The presenters that show app-return ads, followed through the activity lifecycle: when the app
 * comes back to the foreground, the first live presenter shows its ad. Resumed activities also
 * reach ScreenAdTimeoutHelper, which watches the ad on screen.
 */
internal class ScreenAdRegistry : DebugUnit, Application.ActivityLifecycleCallbacks {

    override val logTag: String
        get() = "AppReturn"

    /**
     * Guards screens.
     */
    @JvmField
    val lock = Any()

    /**
     * Weak references, so a released presenter is skipped; the first live one in order shows the
     * ad.
     */
    @JvmField
    val screens = ArrayDeque<WeakReference<ScreenAdPresenter>>()

    /** Until this time (ms) a return to the app shows nothing, as after an ad was closed. */
    @Volatile
    @JvmField
    var blockedUntil = 0L

    /** Set by skipNextAppReturnAds: the next return to the app shows nothing. */
    @Volatile
    @JvmField
    var skipNext = false

    /** The started activities of the app; none while the app is in the background. */
    private val started: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())
    /**
     * Starts false, so the first start after register is not taken for a return; set only when the
     * last started activity stops outside a configuration change.
     */
    private var inBackground = false

    /**
     * Follows the app's activities from now on. The SDK starts on a worker thread, so the
     * activity of the app it started with may already be started: it counts as one.
     */
    fun register(app: Application) {
        synchronized(started) {
            // Cleared, so activities counted by an earlier register are not kept.
            started.clear()
            SdkSettings.contextService.activityOrNull?.takeIf { it.application === app }
                ?.let { started.add(it) }
        }
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // A return is only a start into an empty set after the app went to the background; the
        // activity is counted in every case.
        val returned = synchronized(started) {
            (started.isEmpty() && inBackground).also { started.add(activity) }
        }
        if (returned) {
            inBackground = false
            onAppReturned(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // A configuration change stops and starts the activity again without leaving the app.
        synchronized(started) {
            started.remove(activity)
            if (started.isEmpty() && !activity.isChangingConfigurations) inBackground = true
        }
    }

    override fun onActivityResumed(activity: Activity) {
        ScreenAdTimeoutHelper.onActivityResumed(activity)
    }

    fun onAppReturned(activity: Activity) {
        // Checked before blockedUntil, so a requested skip is used up on this return even when the
        // block would also have stopped it.
        if (skipNext) {
            skipNext = false
            debug("Skipped by request", Log.DEBUG)
            return
        }
        if (System.currentTimeMillis() < blockedUntil) {
            debug("Skipped shortly after an ad was closed", Log.DEBUG)
            return
        }
        // The lock is held only to pick the presenter; the show runs outside it.
        val presenter = synchronized(lock) {
            screens.firstNotNullOfOrNull { it.get() }
        } ?: return
        presenter.showWithActivity(activity, true)
    }

    /**
     * The remaining lifecycle events are not needed here and do nothing.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
