// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.impl.f3;
import com.applovin.impl.mediation.ads.a_2;
import com.applovin.impl.mediation.ads.b;
import com.applovin.impl.sdk.l;

/** Holds the binder's main view; render() attaches the tracker of the ad shown in it. */
public class MaxNativeAdView extends FrameLayout {
    public final MaxNativeAdViewBinder binder;
    private b tracker;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        View main = binder.mainView;
        if (main.getParent() instanceof ViewGroup) ((ViewGroup) main.getParent()).removeView(main);
        addView(main);
    }

    public b getAdViewTracker() {
        return tracker;
    }

    public void recycle() {
        if (tracker != null) tracker.a();
        tracker = null;
    }

    /** No tracker is needed once the ad's impression and a click were both reported. */
    public void render(f3 ad, a_2.a_3 events, l sdk) {
        recycle();
        if (ad.y0().get() && ad.x0().get()) return;
        tracker = new b(ad, this, events, sdk);
    }
}
