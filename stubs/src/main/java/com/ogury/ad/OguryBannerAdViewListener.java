// Stand-in for the Ogury ad SDK (com.ogury), which can't be had here; the rules are in core/internal/OguryState.java.
package com.ogury.ad;

public interface OguryBannerAdViewListener {
    void onAdLoaded(OguryBannerAdView ad);

    void onAdClicked(OguryBannerAdView ad);

    void onAdClosed(OguryBannerAdView ad);

    void onAdImpression(OguryBannerAdView ad);

    void onAdError(OguryBannerAdView ad, OguryAdError error);
}
