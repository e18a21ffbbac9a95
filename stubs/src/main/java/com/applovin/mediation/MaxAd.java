// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;

public interface MaxAd {
    MaxAdFormat getFormat();

    String getAdUnitId();

    AppLovinSdkUtils.Size getSize();

    MaxAdWaterfallInfo getWaterfall();

    String getNetworkName();

    MaxNativeAd getNativeAd();

    double getRevenue();

    String getRevenuePrecision();

    String getNetworkPlacement();

    String getCreativeId();
}
