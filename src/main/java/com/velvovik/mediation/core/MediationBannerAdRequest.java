package com.velvovik.mediation.core;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.cleversolutions.ads.AdSize;

/** A request for a banner ad. */
public interface MediationBannerAdRequest extends MediationAdUnitRequest {
    @NonNull
    AdSize getAdSize();

    /** 0 banner, 1 leaderboard, 2 medium rectangle, 3 any other size. */
    int getAdSizeId();

    @NonNull
    ViewGroup.LayoutParams createAdLayout();

    @NonNull
    ViewGroup.LayoutParams createAdaptiveAdLayout();

    /**
     * Reports the loaded banner. Its view is created later through createView.
     */
    void onSuccess(@NonNull MediationBannerAd ad);
}
