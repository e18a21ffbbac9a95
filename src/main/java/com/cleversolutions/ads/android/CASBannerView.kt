package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.velvovik.internal.content.banner.BannerAdContent
import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.sdk.OnAdImpressionListener

/**
 * A view that loads and shows banner ads of a manager's CAS id (of [CAS.manager] when none is
 * given). In a layout its `app:bannerSize` attribute gives the size. While the view is shown the
 * banner refreshes after [refreshInterval] seconds; a hidden view pauses the refresh.
 */
class CASBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Made with an empty CAS id that the manager setter fills in. Property initializers run before
     * the secondary constructor body, so content already exists when that body sets manager.
     */
    internal val content = BannerAdContent(context, this, "", attrs, defStyle)

    constructor(context: Context, manager: MediationManager?) : this(context) {
        this.manager = manager
    }

    /** The manager whose CAS id loads the ads. */
    var manager: MediationManager? = null
        set(value) {
            field = value
            // A null manager clears the id instead of keeping the old one.
            content.request.casId = value?.managerID ?: ""
        }

    var adListener: AdViewListener?
        get() = content.listener
        set(value) {
            content.listener = value
        }

    var onImpressionListener: OnAdImpressionListener?
        get() = content.impressionListener
        set(value) {
            content.impressionListener = value
        }

    /** Seconds a banner stays in view before the next one loads; 0 turns refresh off, -1 follows CAS.settings. */
    var refreshInterval: Int
        get() = content.refreshInterval
        set(value) {
            content.refreshInterval = value
        }

    fun getSize(): AdSize = content.adSize

    /**
     * The size lives in the request; the cast requires the content's request to be a
     * BannerAdRequest.
     */
    fun setSize(size: AdSize) {
        (content.request as BannerAdRequest).setAdSize(size)
    }

    /** Loads the next ad; a shown ad stays in view until the new one replaces it. */
    fun loadAd() {
        content.load(null, 0)
    }

    /** Removes the ad and stops loading; the view can't load again. */
    fun destroy() {
        content.release()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaching can make the view shown, so refresh and the first load are checked again.
        onShownChanged()
    }

    override fun onDetachedFromWindow() {
        (content as BannerAdContent?)?.refreshTask?.cancelJob()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        onShownChanged()
    }

    /**
     * Android calls this for this view's and its ancestors' visibility changes, and both change
     * isShown.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        onShownChanged()
    }

    /** Refresh counts only while the view is shown on a visible window; the first ad loads then. */
    private fun onShownChanged() {
        // The view's constructor may report a visibility before the content exists.
        val content = (content as BannerAdContent?) ?: return
        if (isShown && windowVisibility == View.VISIBLE) {
            content.refreshTask.resume(content)
            content.loadIfVisible()
        } else {
            // Cancelling pauses the refresh; the view can still load once it is shown again.
            content.refreshTask.cancelJob()
        }
    }
}
