/*
 * Counts the seconds a banner is at least half visible and reloads the ad once the count reaches
 * the refresh interval. resume starts a one-second tick on the main handler. Each run counts one
 * second if the view is visible enough and schedules the next tick while the task is active.
 * cancelJob stops the task and removes the pending tick. The active flag prevents a second tick
 * chain, and the renderer is held weakly.
 */
package com.velvovik.internal.content.banner

import android.graphics.Rect
import android.os.Handler
import android.view.View
import com.velvovik.internal.WeakRefHolder
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class BannerRefreshTask(renderer: BannerAdContent) : CASJob {

    /**
     * Kept across cancelJob and resume, so a paused count continues. It is reset to 0 only when a
     * refresh fires.
     */
    @Volatile
    var elapsedSeconds = 0

    /**
     * When the renderer is collected, run finds no view, deactivates the task and stops
     * rescheduling.
     */
    private val rendererRef = WeakRefHolder(WeakReference(renderer))
    private val active = AtomicBoolean(false)
    override var jobHandler: Handler? = null

    override val isJobActive: Boolean
        get() = active.get()

    override fun cancelJob() {
        // getAndSet lets only the call that deactivates the task log and remove callbacks;
        // repeated calls do nothing.
        if (active.getAndSet(false)) {
            val renderer = rendererRef.ref?.get()
            if (renderer != null) {
                renderer.debug("Refresh ad paused after $elapsedSeconds sec", 2)
            }

            jobHandler?.removeCallbacks(this)
            jobHandler = null
        }
    }

    fun resume(renderer: BannerAdContent) {
        if (renderer.currentAd == null || renderer.bannerView?.isShown != true || renderer.isReleased) return
        // A negative interval on the renderer falls back to the global setting.
        val refreshInterval = if (renderer.refreshInterval < 0)
            CAS.settings.bannerRefreshInterval
        else
            renderer.refreshInterval

        // An interval below 1 disables refresh. Example: with interval 30, elapsed 31 returns
        // here, while elapsed 30 passes and schedules a tick.
        if (refreshInterval < 1 || refreshInterval < elapsedSeconds) return

        // Only the call that activates the task schedules a tick, so a second resume adds no
        // parallel chain.
        if (!active.getAndSet(true)) {
            renderer.debug("Refresh ad resumed from $elapsedSeconds sec", 2)
            CASHandler.main(1000, this)
        }
    }

    override fun run() {
        if (!active.get()) return
        val renderer = rendererRef.ref?.get()
        val view = renderer?.bannerView
        if (view == null || renderer.isReleased) {
            active.set(false)
        } else if (view.visibility == View.VISIBLE) {
            val r = Rect()
            // When no part is visible, this second is not counted but the tick continues.
            if (view.getLocalVisibleRect(r)) {
                // Half of banner must be visible
                val halfWidth = view.width / 2
                val halfHeight = view.height / 2
                // Example: a 320x50 view needs a visible rect wider than 160 and taller than 25;
                // exactly half does not count.
                if (r.width() > halfWidth && r.height() > halfHeight) {
                    elapsedSeconds++
                    val refreshInterval = if (renderer.refreshInterval < 0)
                        CAS.settings.bannerRefreshInterval
                    else
                        renderer.refreshInterval

                    // With interval 30, the refresh fires on the 30th counted second. active is
                    // cleared first, so no further tick is scheduled.
                    if (refreshInterval in 1..elapsedSeconds) {
                        active.set(false)
                        renderer.debug("Refresh ad after $elapsedSeconds sec", 2)
                        elapsedSeconds = 0
                        renderer.load(null, 2)
                    }
                }
            }
        }
        // The next tick counts the next second while the task stays active.
        if (active.get()) CASHandler.main(1000, this)
    }
}
