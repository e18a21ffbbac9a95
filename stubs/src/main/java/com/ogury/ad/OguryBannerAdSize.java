// Stand-in for the Ogury ad SDK (com.ogury), which can't be had here; the rules are in core/internal/OguryState.java.
package com.ogury.ad;

public enum OguryBannerAdSize {
    MREC_300x250(300, 250),
    SMALL_BANNER_320x50(320, 50);

    final int width;
    final int height;

    OguryBannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
