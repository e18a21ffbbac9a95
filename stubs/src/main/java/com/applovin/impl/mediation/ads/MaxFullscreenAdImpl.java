// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.impl.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.impl.a3;
import com.applovin.impl.mediation.MaxErrorImpl;
import com.applovin.impl.mediation.MaxRewardImpl;
import com.applovin.impl.sdk.l;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/** Interstitial and app-open ads (and, through MaxRewardedAdImpl, rewarded ads). */
public class MaxFullscreenAdImpl {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final a_2 activitySource;
    private final String tag;
    private final l sdk;
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private a3 ad;

    /** The source of the Activity to show in when showAd is given none. */
    public interface a_2 {
        Activity getActivity();
    }

    public MaxFullscreenAdImpl(String adUnitId, MaxAdFormat format, a_2 activitySource, String tag, l sdk, Context context) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.activitySource = activitySource;
        this.tag = tag;
        this.sdk = sdk;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    /**
     * Unlike the real MAX SDK, which requests an ad over the network, this stub sends no request:
     * it either reports the failure preset by l.loadError or builds a local a3 at once, and in
     * both cases posts the result to l.MAIN.
     */
    public void loadAd() {
        MaxError error = sdk.loadError(adUnitId);
        l.MAIN.post(() -> {
            if (error != null) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
                return;
            }
            ad = new a3(adUnitId, format, null, null, null);
            sdk.c0().track(ad);
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    public void showAd(String placement, String customData, Activity activity) {
        a3 shown = ad;
        Activity host = activity != null ? activity : activitySource == null ? null : activitySource.getActivity();
        if (shown == null || host == null) {
            a3 failed = shown != null ? shown : new a3(adUnitId, format, null, null, null);
            MaxError error = shown == null ? new MaxErrorImpl(-24, "No ad loaded") : new MaxErrorImpl(-1, "No Activity to show the ad");
            l.MAIN.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(failed, error);
            });
            return;
        }
        ad = null;
        boolean rewarded = this instanceof MaxRewardedAdImpl;
        AppLovinFullscreenActivity.open(host, new AppLovinFullscreenActivity.Listener() {
            private boolean displayed;

            @Override
            public void onShown() {
                displayed = true;
                if (listener != null) listener.onAdDisplayed(shown);
                if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
            }

            @Override
            public void onClicked() {
                if (listener != null) listener.onAdClicked(shown);
            }

            @Override
            public void onClosed() {
                if (rewarded && displayed && listener instanceof MaxRewardedAdListener) {
                    ((MaxRewardedAdListener) listener).onUserRewarded(shown, MaxRewardImpl.createDefault());
                }
                if (listener != null) listener.onAdHidden(shown);
            }
        });
    }

    public void destroy() {
        if (ad != null) sdk.c0().a(ad);
        ad = null;
        listener = null;
        revenueListener = null;
    }
}
