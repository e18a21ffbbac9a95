package com.velvovik.mediation.core;

import androidx.annotation.NonNull;

import com.velvovik.mediation.MediationNativeAdContent;

/** A request for a native ad. */
public interface MediationNativeAdRequest extends MediationAdUnitRequest {
    /** 0 top left, 1 top right, 2 bottom right, 3 bottom left. */
    int getAdChoicesPlacement();

    boolean isStartVideoMuted();

    void onSuccess(@NonNull MediationNativeAdContent ad);
}
