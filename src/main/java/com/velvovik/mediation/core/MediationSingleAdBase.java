package com.velvovik.mediation.core;

/** Base of the single-instance ads, which are their own loaders. */
public abstract class MediationSingleAdBase extends MediationAdBase
        implements MediationSingleAd, MediationAdLoader {

    /** Set when the network reports the ad expired; cleared when a new load begins. */
    private boolean internalAdExpired = false;

    public boolean getInternalAdExpired() {
        return internalAdExpired;
    }

    public void setInternalAdExpired(boolean expired) {
        internalAdExpired = expired;
    }

    @Override
    public boolean isInstanceInUse() {
        return getListener() != null;
    }

    @Override
    public boolean isExpired() {
        return internalAdExpired || super.isExpired();
    }
}
