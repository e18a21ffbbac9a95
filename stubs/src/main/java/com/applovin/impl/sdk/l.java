// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here: a plain local ad
// service with only the members the adapter code calls, under the names it uses. This is its core.
// Rules:
// - AppLovinSdk.initialize always succeeds, answering on the main thread;
// - every load answers on the main thread: error -1 before initialize, error -5603 when the unit id
//   is blank or starts with "unknown", else an ad of the stand-in's own network "AppLovin" with
//   revenue 0 and precision "undefined" (the stand-in is unpaid);
// - a banner (MaxAdView) shows a plain "Ad" view: displayed and revenue once attached, a click on tap;
// - interstitial, app-open and rewarded ads open AppLovinFullscreenActivity once: displayed and
//   revenue when it opens, a click on tap, then (rewarded only) the reward and hidden when it
//   closes; a show with no loaded ad fails with -24, with no Activity with -1;
// - a native ad has texts, an icon, a main image and an options view; MaxNativeAdLoaderImpl.render
//   fills the views bound in the MaxNativeAdView, then its tracker (b) reports one impression
//   (revenue) and each click; destroy(ad) expires the ad.
// Error codes are in the space that the adapter's mapping reads (AppLovinMapping.toAdError).
package com.applovin.impl.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.impl.a5;
import com.applovin.impl.mediation.MaxErrorImpl;
import com.applovin.mediation.MaxError;

public final class l {
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile l current;

    private final Context context;
    private final q winners = new q();
    private final a5 config = new a5();
    private volatile boolean initialized;

    public l(Context context) {
        this.context = context;
        current = this;
    }

    /** The core of the AppLovinSdk instance; views made without a Context take it from here. */
    public static l current() {
        if (current == null) throw new IllegalStateException("AppLovinSdk.getInstance(context) was not called");
        return current;
    }

    public Context getContext() {
        return context;
    }

    public void setInitialized() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public q c0() {
        return winners;
    }

    public a5 q0() {
        return config;
    }

    /** The answer to a load of this unit: null when an ad loads. */
    public MaxError loadError(String adUnitId) {
        if (!initialized) return new MaxErrorImpl(-1, "SDK not initialized");
        if (adUnitId == null || adUnitId.trim().isEmpty() || adUnitId.startsWith("unknown")) {
            return new MaxErrorImpl(-5603, "Unknown ad unit " + adUnitId);
        }
        return null;
    }
}
