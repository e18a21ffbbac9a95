package com.velvovik.mediation.core;

import android.view.View;

import androidx.annotation.NonNull;

import com.velvovik.mediation.api.MediationAdListener;

/** A loaded banner; the SDK asks for its view on the main thread. */
public interface MediationBannerAd extends MediationAd {
    /**
     * Called on the main thread. Report the banner's events to the given listener.
     */
    @NonNull
    View createView(@NonNull MediationBannerAdRequest request, @NonNull MediationAdListener listener);
}
