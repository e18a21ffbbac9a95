// Stand-in for the Ogury ad SDK (com.ogury), which can't be had here; the rules are in core/internal/OguryState.java.
package com.ogury.ad;

public interface OguryInterstitialAdListener {
    void onAdLoaded(OguryInterstitialAd ad);

    void onAdClicked(OguryInterstitialAd ad);

    void onAdClosed(OguryInterstitialAd ad);

    void onAdImpression(OguryInterstitialAd ad);

    void onAdError(OguryInterstitialAd ad, OguryAdError error);
}
