package com.cleversolutions.ads;

import androidx.annotation.NonNull;

import java.util.Set;

/** Global settings of the SDK (CAS.settings). Intervals are in seconds. */
public interface AdsSettings {

    boolean getDebugMode();

    void setDebugMode(boolean enabled);

    boolean getMutedAdSounds();

    void setMutedAdSounds(boolean muted);

    /** 0 fastest requests to 4 highest performance; 5 manual: no automatic loads. */
    int getLoadingMode();

    /**
     * Takes 0 to 5; with 5, ads load only when the app calls a load.
     */
    void setLoadingMode(int mode);

    int getBannerRefreshInterval();

    /**
     * In seconds, like every interval here.
     */
    void setBannerRefreshInterval(int seconds);

    int getInterstitialInterval();

    void setInterstitialInterval(int seconds);

    boolean getAllowInterstitialAdsWhenVideoCostAreLower();

    void setAllowInterstitialAdsWhenVideoCostAreLower(boolean allow);

    @NonNull
    Set<String> getTestDeviceIDs();

    void setTestDeviceIDs(@NonNull Set<String> ids);
}
