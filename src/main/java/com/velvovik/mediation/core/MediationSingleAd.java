package com.velvovik.mediation.core;

/** An ad of a network that allows one live instance per placement. */
public interface MediationSingleAd extends MediationAd {
    /** True while the instance is bound to content. */
    boolean isInstanceInUse();
}
