/*
 * Subclasses MaxNativeAdView to keep its own tracker field, which render replaces and recycle
 * releases and clears.
 */
package com.velvovik.adapters.applovin

import android.content.Context
import com.applovin.impl.f3
import com.applovin.impl.mediation.ads.a_2
import com.applovin.impl.mediation.ads.b
import com.applovin.impl.sdk.l
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder

class AppLovinNativeAdView(binder: MaxNativeAdViewBinder, context: Context) :
    MaxNativeAdView(binder, context) {

    private var tracker: b? = null

    override fun getAdViewTracker(): b? = tracker

    override fun recycle() {
        adViewTracker?.a()
        tracker = null
    }

    override fun render(ad: f3, events: a_2.a_3, sdk: l) {
        // The previous tracker is released first; when both flags checked below are set, the view
        // is left with no tracker.
        recycle()
        if (ad.y0().get() && ad.x0().get()) {
            return
        }

        tracker = b(ad, this, events, sdk)
    }
}
