// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.mediation;

public interface MaxNetworkResponseInfo {
    AdLoadState getAdLoadState();

    MaxMediatedNetworkInfo getMediatedNetwork();

    enum AdLoadState { AD_LOADED, FAILED_TO_LOAD }
}
