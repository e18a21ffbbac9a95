/*
 * Drives a CASBannerView: it builds a BannerAdRequest from the view's XML size attribute, loads
 * ads through the base content, places each loaded ad's view inside the banner view, and reports
 * loaded, impression and failure events to an AdViewListener. In edit mode it shows a colored stub
 * sized to the ad size and never starts a real load. The shown ad stays in place while the next
 * one loads: startLoading tells a previous agent ad that its impression is complete, or tears down
 * a previous single ad instead of loading. A BannerRefreshTask restarts its count on each load and
 * resumes only when the view is visible, and prepareLoader may take refreshInterval from adapter
 * settings.
 */
package com.velvovik.internal.content.banner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvovik.internal.content.DisplayedAdContent
import com.velvovik.internal.content.AdFetchError
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.StringUtils
import com.velvovik.internal.removeFromParent
import com.velvovik.internal.services.AdReportEvent
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

/**
 * The request is built in the companion before the base constructor runs, so any size set by XML
 * attributes is already in place when the base is created.
 */
internal class BannerAdContent(
    context: Context,
    view: CASBannerView,
    casID: String,
    attrs: AttributeSet?,
    defStyle: Int
) : DisplayedAdContent(context, createRequest(context, casID, attrs, defStyle)) {

    /**
     * Read from the request on every access, so the adaptive-to-BANNER swap in init and any other
     * setAdSize call take effect immediately.
     */
    val adSize: AdSize
        get() = (request as BannerAdRequest).getAdSize()

    var listener: AdViewListener? = null
    val bannerView: CASBannerView? = view

    val refreshTask = BannerRefreshTask(this)
    /**
     * The refresh interval last read from adapter settings; it stays -1 until prepareLoader sees
     * an initialized adapter.
     */
    var lastAdapterRefresh: Int = -1

    override val logTag: String
        get() = super.logTag + adSize

    /**
     * Stays -1 unless prepareLoader finds a value above -1; the field is volatile, so a write on
     * one thread is visible to readers on other threads.
     */
    @Volatile
    var refreshInterval: Int = -1

    /**
     * In edit mode, adaptive sizes are replaced with BANNER before the stub is measured, because
     * the stub is sized from adSize.toPixels.
     */
    init {
        if (view.isInEditMode) {
            val stubTextView = TextView(context).apply {
                setBackgroundColor(Color.rgb(0, 196, 147))
                setTextColor(Color.BLACK)
                text = "CAS Banner View"
                gravity = Gravity.CENTER
            }
            if (adSize.isAdaptive) {
                (request as BannerAdRequest).setAdSize(AdSize.BANNER)
            }
            val size = adSize.toPixels(context)
            view.addView(stubTextView, size.x, size.y)
        }
    }

    /**
     * Error code 1 drops the current ad first. If an ad still remains afterwards, the failure is
     * hidden: the refresh count restarts and the listener is told the banner loaded, so the older
     * banner keeps showing.
     */
    override fun onLoadFailed(error: AdError) {
        if (error.code == 1) {
            resetAd(false)
        }
        if (currentAd == null) {
            notifyAdViewFailed(error)
        } else {
            refreshTask.elapsedSeconds = 0
            notifyAdViewLoaded()
        }
    }

    /**
     * The refresh task is cancelled and the child views are removed before the ad itself is
     * destroyed, so no refresh fires for an ad that is gone.
     */
    override fun destroyAd(ad: MediationAd) {
        refreshTask.cancelJob()
        try {
            bannerView?.removeAllViews()
        } catch (t: Throwable) {
            debug("Remove all child views " + Log.getStackTraceString(t), Log.ERROR)
        }
        super.destroyAd(ad)
    }

    override fun notifyClicked(ad: MediationAd) {
        listener?.onAdViewClicked(bannerView ?: return)
    }

    fun notifyAdViewFailed(error: AdError) {
        try {
            listener?.onAdViewFailed(bannerView ?: return, error)
        } catch (t: Throwable) {
            debug("Ad View Failed " + Log.getStackTraceString(t), Log.ERROR)
        }
    }

    fun notifyAdViewLoaded() {
        try {
            listener?.onAdViewLoaded(bannerView ?: return)
        } catch (t: Throwable) {
            debug("On Ad View Loaded " + Log.getStackTraceString(t), Log.ERROR)
        }
    }

    /**
     * A load starts only with auto-reload on, the content not released, no load running, no ad
     * bound, and either a casId or a manager that startLoading can take one from.
     */
    fun loadIfVisible() {
        if (autoReloadEnabled && !isReleased && !isLoading && currentAd == null
            && (request.casId.isNotEmpty() || CAS.manager != null)
        ) {
            load(null, 1)
        }
    }

    /**
     * In edit mode the stub child is resized to the current ad size and loaded is reported without
     * requesting an ad; otherwise the base always receives a null context, whatever context was
     * passed in.
     */
    override fun load(context: Context?, reason: Int) {
        val bannerView = bannerView
        if (bannerView != null && bannerView.isInEditMode) {
            val child = bannerView.getChildAt(0)
            if (child != null) {
                val size = adSize
                val stub = child.layoutParams
                stub.width = size.widthPixels(bannerView.context)
                stub.height = size.heightPixels(bannerView.context)
                child.layoutParams = stub
            }
            notifyAdViewLoaded()
        } else super.load(null, reason)
    }

    override fun notifyImpression(impression: AdImpression) {
        // Flag 0x20 is set once the view is rendered; an impression that arrives before that is
        // held back and delivered by renderAd. Flag 0x40 marks it delivered, so it is reported once.
        if ((impression.flags and 0x20) == 0x20 && !impression.markFlag(0x40)) {
            try {
                // The impression listener runs before the view check, so it still fires when
                // bannerView is null and only onAdViewPresented is skipped.
                impressionListener?.onAdImpression(impression)
                listener?.onAdViewPresented(bannerView ?: return, impression)
            } catch (t: Throwable) {
                debug("On Ad View " + "impression " + Log.getStackTraceString(t), Log.ERROR)
            }
        }
    }

    /**
     * With settings at 30, refreshInterval becomes 30; with -1, or with an adapter that is not
     * initialized, the previous value is kept.
     */
    override fun prepareLoader(adapter: MainAdAdapter) {
        super.prepareLoader(adapter)
        if (!adapter.isInitialized) return
        val settings = adapter.services.settings
        lastAdapterRefresh = settings.refreshInterval
        if (lastAdapterRefresh > -1) {
            refreshInterval = lastAdapterRefresh
        }
    }

    override fun onLoaded(ad: MediationAd) {
        // Without a banner view there is nowhere to render, so the ad is destroyed and unbound.
        val bannerView = bannerView ?: run {
            try {
                ad.destroy()
            } catch (t: Throwable) {
                debug("On Destroy ad " + Log.getStackTraceString(t), Log.ERROR)
            }
            resetAd(false)
            return
        }

        refreshTask.elapsedSeconds = 0

        try {
            // A non-banner ad makes this cast throw, which leads to the catch below: a render
            // failure is reported and a new load starts with reason 3.
            ad as MediationBannerAd
            ad.setListener(this)
            val childView = ad.createView(request as BannerAdRequest, this)
            // Detaching first is needed because Android's addView throws when the child already
            // has a parent.
            childView.removeFromParent()

            try {
                bannerView.removeAllViews()
            } catch (t: Throwable) {
                debug("Remove all child " + Log.getStackTraceString(t), Log.ERROR)
            }
            bannerView.addView(childView)

            if (childView.visibility != View.VISIBLE) {
                childView.visibility = View.VISIBLE
            }
            notifyAdViewLoaded()

            // Flag 0x20 marks the view as rendered; if flag 2 is already set, the held-back
            // impression is delivered now, and the 0x40 check in notifyImpression keeps it from
            // being sent twice.
            impression?.let {
                it.markFlag(0x20)
                if ((it.flags and 2) == 2) {
                    notifyImpression(it)
                }
            }

            impression?.onAdShown(ad, this)

            // Refresh resumes only when the view is attached, visible and showing in its window,
            // and its parent is either shown or not a ViewGroup.
            if (bannerView.parent != null
                && bannerView.visibility == View.VISIBLE
                && bannerView.windowVisibility == View.VISIBLE
            ) {
                val parent = bannerView.parent as? ViewGroup
                if (parent == null || parent.isShown) {
                    refreshTask.resume(this)
                    loadIfVisible()
                }
            }

            // Logs the banner's view hierarchy, four levels deep at most, when both debug mode and
            // verbose logging are on.
            if (SdkSettings.isDebugEnabled && isDebugLogEnabled(Log.VERBOSE)) {
                val viewTreeReport = buildString {
                    appendLine()
                    appendViewTree(bannerView, "", true, 1)
                }
                debug(viewTreeReport, Log.VERBOSE)
            }
        } catch (t: Throwable) {
            debug("Render banner ad failed " + Log.getStackTraceString(t), Log.WARN)
            // The render failure is reported with code 16 only when an impression exists; the
            // reset and reload with reason 3 happen in either case.
            impression?.let {
                val report = AdReportEvent(
                    16,
                    request.casId,
                    AdFetchError("Render banner ad failed", t),
                    request.format,
                    it.source.serverId,
                    it.label
                )
                CASHandler.work(report)
            }
            resetAd(false)
            load(null, 3)
        }
    }

    /**
     * After a show failure the ad is dropped and the listener told, and loadIfVisible then starts
     * a new load when its conditions hold.
     */
    override fun notifyFailed(ad: MediationAd, error: AdError) {
        val message = "Failed: $error"

        if (isDebugLogEnabled(Log.WARN)) {
            debug(ad.sourceName + ": " + message, Log.WARN)
        }

        resetAd(false)
        notifyAdViewFailed(error)
        loadIfVisible()
    }

    override fun startLoading(format: AdFormat) {
        // A release or a running load rejects the request with a log message instead of queuing
        // it.
        if (isReleased || isLoading) {
            debug("Loading Ad in progress, please wait for the load response", Log.DEBUG)
            return
        }

        val prevAd = currentAd
        if (prevAd != null) {
            // An agent ad is deactivated and told its impression is complete, but it stays bound
            // and visible while the next ad loads.
            if (prevAd is MediationBannerAgent) {
                try {
                    prevAd.setActiveAd(false)
                    prevAd.impressionComplete()
                } catch (t: Throwable) {
                    if (isDebugLogEnabled(Log.WARN)) {
                        debug(
                            StringUtils.withTrailing(prevAd.sourceName + ": Impression complete", ' ')
                                .append(Log.getStackTraceString(t))
                                .toString(),
                            Log.WARN
                        )
                    }
                }
            } else if (prevAd is MediationSingleAd) {
                if (isDebugLogEnabled(Log.DEBUG)) {
                    debug(prevAd.sourceName + ": Single Ad destroy before load new ad", Log.DEBUG)
                }
                CASHandler.main { releaseBanner(this) }
                return
            }
        }

        request.run {
            // An empty casId is filled from the manager's ID, when a manager exists, before the
            // base starts loading.
            if (casId.isEmpty()) {
                CAS.manager?.let { casId = it.managerID }
            }
        }

        // The shown ad stays in view while the next one loads, so it does not block the load.
        reset()
        super.startLoading(request.format)
    }

    /**
     * smoothHide skips the reset entirely: on expiry, handleAdExpired calls resetAd(true), so the
     * old banner stays bound and shown while the reload runs.
     */
    override fun resetAd(smoothHide: Boolean) {
        if (smoothHide) {
            return
        }
        super.resetAd(false)
    }

    companion object {
        private fun createRequest(
            context: Context,
            casId: String,
            attrs: AttributeSet?,
            defStyle: Int
        ): BannerAdRequest {
            // bannerSize 0 means the attribute was not set and keeps the request's default size.
            // 1, 3, 4 and 5 map to the sizes below, and any other value gives BANNER; for example,
            // 4 gives LEADERBOARD.
            val request = BannerAdRequest(AdFormat.BANNER, casId)
            attrs?.let {
                val a = context.obtainStyledAttributes(
                    it,
                    R.styleable.CASBannerView, defStyle, 0
                )
                val value = a.getInt(R.styleable.CASBannerView_bannerSize, 0)
                // The TypedArray is recycled right after its single value is read, as Android
                // requires for arrays obtained from obtainStyledAttributes.
                a.recycle()
                if (value != 0) request.setAdSize(when (value) {
                    1 -> AdSize.getSmartBanner(context)
                    3 -> AdSize.getAdaptiveBannerInScreen(context)
                    4 -> AdSize.LEADERBOARD
                    5 -> AdSize.MEDIUM_RECTANGLE
                    else -> AdSize.BANNER
                })
            }
            return request
        }

        /**
         * Unbinds the ad and cancels any pending load job; startLoading calls it on the main
         * thread.
         */
        private fun releaseBanner(contentBase: BannerAdContent) {
            contentBase.resetAd(false)
            contentBase.loadJob?.cancelJob()
        }

        /**
         * Prefixes used by appendViewTree: this one for a child that has later siblings, the next
         * for the last child, and the third for continuing a parent's column.
         */
        private val viewLineStart: String
            get() = "\u251C\u2500\u2500 "

        private val viewLineEnd: String
            get() = "\u2514\u2500\u2500 "

        private val viewLinePadding: String
            get() = "\u2502   "

        /**
         * Each call writes one line with the view's class, its layout width and height (-1 when
         * there are no layout params), its id and its tag. Children are visited only while depth
         * is below 4, so a call started at depth 1 prints at most four levels. The last child's
         * descendants are indented with plain spaces, because no sibling line continues below it.
         */
        private fun StringBuilder.appendViewTree(
            view: View,
            padStart: String,
            isLast: Boolean,
            depth: Int
        ) {
            if (depth > 4) return

            val prompt = if (isLast) viewLineEnd else viewLineStart
            val layoutParams = view.layoutParams
            val width = layoutParams?.width ?: -1
            val height = layoutParams?.height ?: -1

            val tag = view.tag?.toString()?.let { " tag=$it" } ?: ""
            // The id is shown as its resource entry name, or as the raw number when the lookup
            // throws.
            val id = if (view.id != View.NO_ID) {
                try {
                    " id=" + view.resources.getResourceEntryName(view.id)
                } catch (e: Exception) {
                    " id=" + view.id
                }
            } else ""

            this.append(padStart).append(prompt)
                .append(view.javaClass.simpleName).append(" (w=")
                .append(width).append(", h=").append(height).append(')')
                .append(id).append(tag).appendLine()

            if (view is ViewGroup && depth < 4) {
                val basePadding = if (isLast) "    " else viewLinePadding
                val newPad = padStart + basePadding
                for (i in 0 until view.childCount) {
                    appendViewTree(view.getChildAt(i), newPad, i == view.childCount - 1, depth + 1)
                }
            }
        }
    }
}
