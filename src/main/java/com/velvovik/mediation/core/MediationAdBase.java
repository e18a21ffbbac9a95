/*
 * Stores the fields of MediationAd with defaults for a network ad that has not reported its data
 * yet. setInformation copies another ad's source, unit, price and creative data onto this one, and
 * destroy() detaches the listener so later events go nowhere.
 */
package com.velvovik.mediation.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.AdNetwork;
import com.velvovik.mediation.api.MediationAdListener;

/** Base of the network ads: keeps the data of {@link MediationAd}. */
public abstract class MediationAdBase implements MediationAd {
    @Nullable
    private MediationAdListener listener;
    /**
     * The empty default means the request's unit id applies.
     */
    @NonNull
    private String unitId = "";
    /**
     * 33 marks the network as not yet known until an adapter or setInformation sets it.
     */
    private int sourceId = 33;
    private double costPerMille = 0.0;
    /**
     * The default 2 means a floor or publisher-defined price, per the precision codes of
     * MediationAd.
     */
    private int revenuePrecision = 2;
    @Nullable
    private String creativeId;
    @Nullable
    private MediationParameters extras;

    @Nullable
    @Override
    public MediationAdListener getListener() {
        return listener;
    }

    @Override
    public void setListener(@Nullable MediationAdListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public String getUnitId() {
        return unitId;
    }

    @Override
    public void setUnitId(@NonNull String unitId) {
        this.unitId = unitId;
    }

    @Override
    public int getSourceId() {
        return sourceId;
    }

    @Override
    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    @NonNull
    @Override
    public String getSourceName() {
        // The name is looked up from sourceId on each call, so it follows any later setSourceId.
        return AdNetwork.getDisplayName(sourceId);
    }

    @Override
    public double getCostPerMille() {
        return costPerMille;
    }

    @Override
    public void setCostPerMille(double costPerMille) {
        this.costPerMille = costPerMille;
    }

    @Override
    public int getRevenuePrecision() {
        return revenuePrecision;
    }

    @Override
    public void setRevenuePrecision(int precision) {
        this.revenuePrecision = precision;
    }

    @Nullable
    @Override
    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public void setCreativeId(@Nullable String creativeId) {
        this.creativeId = creativeId;
    }

    @Nullable
    @Override
    public MediationParameters getExtras() {
        return extras;
    }

    @Override
    public void setExtras(@Nullable MediationParameters extras) {
        this.extras = extras;
    }

    /**
     * Copies the source, unit, price and creative data of another ad onto this one; the listener
     * is kept.
     */
    public void setInformation(@NonNull MediationAd ad) {
        // The listener is left out on purpose, so this ad keeps reporting to its own listener
        // after taking on the other ad's data.
        sourceId = ad.getSourceId();
        unitId = ad.getUnitId();
        costPerMille = ad.getCostPerMille();
        revenuePrecision = ad.getRevenuePrecision();
        creativeId = ad.getCreativeId();
        extras = ad.getExtras();
    }

    @Override
    public boolean isExpired() {
        // By default an ad never expires; subclasses that track expiry override this.
        return false;
    }

    /** Drops the listener; subclasses release their network object first. */
    @Override
    public void destroy() {
        // Calling this again only sets null again, and after it getListener returns null.
        listener = null;
    }
}
