package com.velvovik.internal.content;

import com.velvovik.sdk.AdFormat;

/**
 * Read-only view of a loaded ad: its revenue, price, format and source network.
 */
public interface AdInfo {

    public double getRevenue();

    public int getPriority();

    public int getRevenuePrecision();

    public AdFormat getFormat();

    public String getAdType();

    public double getCpm();

    public String getNetworkName();

    public String getUnitLabel();

    public String getSourceUnitId();

    public String getCreativeId();
}
