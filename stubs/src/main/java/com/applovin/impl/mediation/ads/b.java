// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.impl.mediation.ads;

import android.view.View;

import com.applovin.impl.f3;
import com.applovin.impl.sdk.l;
import com.applovin.mediation.nativeAds.MaxNativeAdView;

/** Tracks a native ad in its view: one impression once the view is attached, and every click. */
public final class b {
    private final f3 ad;
    private final MaxNativeAdView view;
    private final a_2.a_3 events;
    private final View callToAction;
    private final View.OnAttachStateChangeListener attach = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            impression();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
    };

    public b(f3 ad, MaxNativeAdView view, a_2.a_3 events, l sdk) {
        this.ad = ad;
        this.view = view;
        this.events = events;
        int ctaId = view.binder.callToActionButtonId;
        callToAction = ctaId == View.NO_ID ? null : view.findViewById(ctaId);
        View.OnClickListener click = v -> {
            ad.x0().set(true);
            events.onClick(ad);
        };
        view.setOnClickListener(click);
        if (callToAction != null) callToAction.setOnClickListener(click);
        if (view.isAttachedToWindow()) impression();
        else view.addOnAttachStateChangeListener(attach);
    }

    private void impression() {
        if (ad.y0().compareAndSet(false, true)) events.onImpression(ad);
    }

    /** Stops tracking. */
    public void a() {
        view.removeOnAttachStateChangeListener(attach);
        view.setOnClickListener(null);
        view.setClickable(false);
        if (callToAction != null) callToAction.setOnClickListener(null);
    }
}
