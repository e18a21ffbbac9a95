package com.velvovik.sdk;

import androidx.annotation.NonNull;

/**
 * Ad formats. The value indexes per-format arrays, the bit is the format's flag in format masks,
 * and the field is the prefix of the format's keys in the remote settings.
 */
public enum AdFormat {
    BANNER(0, 1, true, "banner", "Banner"),
    INTERSTITIAL(1, 2, false, "inter", "Interstitial"),
    REWARDED(2, 4, false, "reward", "Rewarded"),
    APP_OPEN(3, 64, false, "appopen", "AppOpen"),
    NATIVE(4, 8, false, "native", "Native"),
    MEDIUM_RECTANGLE(5, 32, true, "banner", "MediumRectangle"),
    INLINE_BANNER(6, 16, true, "banner", "InlineBanner");

    private final int value;
    private final int bit;
    private final boolean adView;
    private final String field;
    private final String label;

    AdFormat(int value, int bit, boolean adView, String field, String label) {
        this.value = value;
        this.bit = bit;
        this.adView = adView;
        this.field = field;
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    public int getBit() {
        return bit;
    }

    /** True for formats shown in a view: banner, medium rectangle and inline banner. */
    public boolean isAdView() {
        return adView;
    }

    @NonNull
    public String getField() {
        return field;
    }

    @NonNull
    public String getLabel() {
        return label;
    }
}
