package com.velvovik.mediation.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvovik.mediation.api.MediationAdListener;

/**
 * A network ad as the SDK sees it: where it comes from, what it is worth, and the listener that
 * receives its events.
 */
public interface MediationAd {
    /**
     * Null until a listener is set.
     */
    @Nullable
    MediationAdListener getListener();

    void setListener(@Nullable MediationAdListener listener);

    /** The network placement id; empty when the request's unit id applies. */
    @NonNull
    String getUnitId();

    void setUnitId(@NonNull String unitId);

    /** The network id; 33 means not yet known. */
    int getSourceId();

    void setSourceId(int sourceId);

    /**
     * The display name that belongs to the source id.
     */
    @NonNull
    String getSourceName();

    /** eCPM in USD; a negative value marks a back-fill ad. */
    double getCostPerMille();

    void setCostPerMille(double costPerMille);

    /** 0 undisclosed, 1 exact or bid, 2 floor or publisher defined, 3 estimated. */
    int getRevenuePrecision();

    void setRevenuePrecision(int precision);

    @Nullable
    String getCreativeId();

    void setCreativeId(@Nullable String creativeId);

    @Nullable
    MediationParameters getExtras();

    void setExtras(@Nullable MediationParameters extras);

    /**
     * MediationAdBase always answers false. A subclass that tracks expiry overrides it.
     */
    boolean isExpired();

    /** Releases the network ad; safe to call twice. */
    void destroy();
}
