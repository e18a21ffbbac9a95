// Stand-in for the Ogury ad SDK (com.ogury), which can't be had here; the rules are in core/internal/OguryState.java.
package com.ogury.ad;

import android.content.Context;

import com.ogury.ad.common.OguryMediation;
import com.ogury.ad.interstitial.ui.InterstitialActivity;
import com.ogury.core.internal.OguryState;

public class OguryInterstitialAd {
    private final Context context;
    private final String adUnitId;
    private OguryInterstitialAdListener listener;
    private boolean loaded;

    public OguryInterstitialAd(Context context, String adUnitId, OguryMediation mediation) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public OguryInterstitialAdListener getListener() {
        return listener;
    }

    public void setListener(OguryInterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The bid response is ignored in this stub; Ogury's SDK loads the ad from it.
     */
    public void load(String bidResponse) {
        OguryAdError error = OguryAdError.forLoad(adUnitId);
        OguryState.MAIN.post(() -> {
            loaded = error == null;
            if (listener == null) return;
            if (error != null) listener.onAdError(this, error);
            else listener.onAdLoaded(this);
        });
    }

    public void show() {
        if (!loaded) {
            OguryState.MAIN.post(() -> {
                if (listener != null) listener.onAdError(this, OguryAdError.notLoaded());
            });
            return;
        }
        loaded = false;
        InterstitialActivity.open(context, new InterstitialActivity.Listener() {
            private boolean shown;

            @Override
            public void onShown() {
                shown = true;
                if (listener != null) listener.onAdImpression(OguryInterstitialAd.this);
            }

            @Override
            public void onClicked() {
                if (listener != null) listener.onAdClicked(OguryInterstitialAd.this);
            }

            @Override
            public void onClosed() {
                if (listener != null) {
                    listener.onAdClosed(OguryInterstitialAd.this);
                }
            }
        });
    }
}
