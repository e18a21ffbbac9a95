package com.velvovik.mediation.api;

import androidx.annotation.NonNull;

import com.cleversolutions.ads.AdError;
import com.velvovik.mediation.DebugUnit;
import com.velvovik.mediation.core.MediationAd;
import com.velvovik.mediation.core.MediationAdLoader;
import com.velvovik.mediation.core.MediationAdUnitRequest;

/** Receives the result of an ad unit load. */
public interface MediationAdLoadCallback extends DebugUnit {
    /** The load began; the loader is null when the adapter returned none. */
    void onAdLoadBegin(@NonNull MediationAdUnitRequest request, MediationAdLoader loader);

    /**
     * Receives the loaded ad, which carries its own source, price and precision.
     */
    void onAdLoadSuccess(@NonNull MediationAdUnitRequest request, @NonNull MediationAd ad);

    /**
     * Receives the error of the request whose load began with onAdLoadBegin.
     */
    void onAdLoadFailure(@NonNull MediationAdUnitRequest request, @NonNull AdError error);
}
