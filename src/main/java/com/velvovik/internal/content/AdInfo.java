package com.velvovik.internal.content;

import com.velvovik.sdk.AdFormat;

/**
 * Read-only view of a loaded ad: its revenue, price, format and source network.
 */
public interface AdInfo {

    public default double getRevenue() {
        return getCpm() / 1000.0;
    }

    public int getPriority();

    public int getRevenuePrecision();

    public AdFormat getFormat();

    public double getCpm();

    public String getNetworkName();

    public String getUnitLabel();

    public String getSourceUnitId();

    public String getCreativeId();

    public String getSourceLabel();

    public double getOriginalCpm();
}
