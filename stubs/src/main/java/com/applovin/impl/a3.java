// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
package com.applovin.impl;

import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.concurrent.atomic.AtomicInteger;

/** A loaded ad of the stand-in's own network. */
public class a3 extends BaseAd implements MaxAd {
    private static final AtomicInteger creatives = new AtomicInteger();

    private final String adUnitId;
    private final MaxAdFormat format;
    private final AppLovinSdkUtils.Size size;
    private final View adView;
    private final MaxNativeAd nativeAd;
    private final String creativeId = "creative-" + creatives.incrementAndGet();

    public a3(String adUnitId, MaxAdFormat format, AppLovinSdkUtils.Size size, View adView, MaxNativeAd nativeAd) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.size = size;
        this.adView = adView;
        this.nativeAd = nativeAd;
    }

    /** The banner's own view, inside the MaxAdView. */
    public View z() {
        return adView;
    }

    /** The class name of the mediation adapter that served the ad. */
    public String b() {
        return "com.applovin.mediation.adapters.AppLovinMediationAdapter";
    }

    @Override
    public MaxAdFormat getFormat() {
        return format;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AppLovinSdkUtils.Size getSize() {
        return size;
    }

    @Override
    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }

    @Override
    public String getNetworkName() {
        // Always "AppLovin" here, whereas the SDK names the network that served the ad.
        return "AppLovin";
    }

    @Override
    public MaxNativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public double getRevenue() {
        // Always 0 in this stub, whereas the SDK reports the ad's revenue.
        return 0.0;
    }

    @Override
    public String getRevenuePrecision() {
        return "undefined";
    }

    @Override
    public String getNetworkPlacement() {
        return adUnitId;
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }
}
