// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.mediation.ads;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.impl.a3;
import com.applovin.impl.sdk.l;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.HashMap;
import java.util.Map;

/** A banner, leaderboard or MREC view; it takes its Context from the AppLovinSdk instance. */
public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final MaxAdViewConfiguration configuration;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private a3 ad;
    private boolean displayed;
    private boolean destroyed;

    public MaxAdView(String adUnitId, MaxAdFormat format, MaxAdViewConfiguration configuration) {
        super(l.current().getContext());
        this.adUnitId = adUnitId;
        this.format = format;
        this.configuration = configuration;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    /**
     * Extra and local extra parameters are stored but never read in this stub, whereas MAX applies
     * them to the banner's requests.
     */
    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    /** The stand-in never refreshes a banner on its own, so there is nothing to stop. */
    public void stopAutoRefresh() {
    }

    public void loadAd() {
        l sdk = l.current();
        MaxError error = sdk.loadError(adUnitId);
        l.MAIN.post(() -> {
            if (destroyed) return;
            if (error != null) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
                return;
            }
            AppLovinSdkUtils.Size size = adSize();
            TextView view = new TextView(getContext());
            view.setText("Ad");
            view.setGravity(Gravity.CENTER);
            a3 loaded = new a3(adUnitId, format, size, view, null);
            view.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(loaded);
            });
            removeAllViews();
            addView(view, new LayoutParams(AppLovinSdkUtils.dpToPx(getContext(), size.getWidth()),
                    AppLovinSdkUtils.dpToPx(getContext(), size.getHeight())));
            ad = loaded;
            displayed = false;
            sdk.c0().track(loaded);
            if (listener != null) listener.onAdLoaded(loaded);
            reportDisplay();
        });
    }

    /** The format's size in dp, or the adaptive width (and inline maximum height) it was configured with. */
    private AppLovinSdkUtils.Size adSize() {
        int width = format == MaxAdFormat.MREC ? 300 : format == MaxAdFormat.LEADER ? 728 : 320;
        int height = format == MaxAdFormat.MREC ? 250 : format == MaxAdFormat.LEADER ? 90 : 50;
        if (configuration != null && configuration.getAdaptiveWidth() > 0) width = configuration.getAdaptiveWidth();
        // An anchored adaptive banner keeps the fixed format height here, because only an inline
        // type with a positive maximum height changes it, whereas MAX sizes an adaptive banner's
        // height from its width.
        if (configuration != null && configuration.getAdaptiveType() == MaxAdViewConfiguration.AdaptiveType.INLINE
                && configuration.getInlineMaximumHeight() > 0) height = configuration.getInlineMaximumHeight();
        return new AppLovinSdkUtils.Size(width, height);
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
        if (ad != null) l.current().c0().a(ad);
        ad = null;
        listener = null;
        revenueListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportDisplay();
    }

    /** The banner counts as displayed (and paid) once it is loaded and attached to a window. */
    private void reportDisplay() {
        if (ad == null || displayed || !isAttachedToWindow()) return;
        displayed = true;
        if (listener != null) listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
    }
}
