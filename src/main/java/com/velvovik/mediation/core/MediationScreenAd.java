package com.velvovik.mediation.core;

import androidx.annotation.NonNull;

import com.velvovik.mediation.api.MediationAdListener;

/** A loaded fullscreen ad; it reports its show through the listener. */
public interface MediationScreenAd extends MediationAd {
    void showScreen(@NonNull MediationAdListener listener);
}
